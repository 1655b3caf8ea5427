/*
 * Extends ActionInputParameter with what discovery needs per parameter: the entity validation
 * context, protection type, nested and declaring types, warning switches and the HTTP parameter
 * kind.
 */
package org.velriren.ee.commons.discovery.api.model;

import org.velriren.ee.commons.discovery.entity.EntityValidationContext;
import org.velriren.ee.commons.discovery.entity.IdFieldNameMatcher;
import org.velriren.services.ActionInputParameter;
import org.velriren.services.ProtectionType;

public interface InternalActionInputParameter extends ActionInputParameter {

	EntityValidationContext getEntityValidationInfo();

	boolean isEditableByType();

	ProtectionType getProtectionType();

	/**
	 * Target type for nested type parameter
	 */
	Class<?> getNestedParameterType();

	/**
	 * Field or method declaring class type (Nullable)
	 */
	Class<?> getDeclaringType();

	boolean shouldWarn();

	/**
	 * A true result means inference changed the entity info; HandlerSummary rebuilds the matching
	 * EntityVarInfo only in that case.
	 */
	boolean autoUpdateEntityValidationInfo(IdFieldNameMatcher idMatcher);

	boolean isExplicitNoEntity();

	HttpParameterType getHttpParameterType();

}
