/*
 * Contract that AnnotableActionInputParameter delegates every query to except the name and value.
 * An implementation fixes its entity binding when built, and autoUpdateEntityValidationInfo may
 * add one later that getEntityValidationInfo then reports.
 */
package org.velriren.ee.commons.discovery.affordance.descriptor.parameter;

import java.util.Map;

import org.velriren.ee.commons.discovery.PossibleValuesResolver;
import org.velriren.ee.commons.discovery.api.model.HttpParameterType;
import org.velriren.ee.commons.discovery.entity.EntityValidationContext;
import org.velriren.ee.commons.discovery.entity.IdFieldNameMatcher;
import org.velriren.services.Type;

/**
 * The type side of an action input: where it comes from in the request, its Java type, its entity
 * binding and its allowed values.
 */
public interface ActionParameterType {

    String getParamName();

    Class<?> getParameterType();

    /**
     * Element type of a container parameter, else the type itself.
     */
    Class<?> getNestedParameterType();

    /**
     * Class declaring the field or method, may be null.
     */
    Class<?> getDeclaringType();

    HttpParameterType getHttpParameterType();

    boolean isRequired();

    /**
     * In ActionParameterTypeImpl this blocks both type-based binding and name inference.
     */
    boolean isExplicitNoEntity();

    boolean shouldWarn();

    /**
     * The entity binding, null when there is none.
     */
    EntityValidationContext getEntityValidationInfo();

    /**
     * Infers an entity binding from the name; true when one was set.
     */
    boolean autoUpdateEntityValidationInfo(IdFieldNameMatcher idMatcher);

    /**
     * Read once when the parameter is wrapped, so it must be ready before wrapping.
     */
    PossibleValuesResolver<?> getPossibleValues();

    Type getHtmlInputFieldType();

    Map<String, Object> getInputConstraints();

    /**
     * The value to record for a call argument.
     */
    Object processArgument(Object argument);
}
