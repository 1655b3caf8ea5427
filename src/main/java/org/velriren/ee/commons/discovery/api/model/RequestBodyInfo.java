/*
 * Describes a handler's request body as an EntityVarInfo named body of kind BODY, plus the index
 * and size supplied by the caller and an optional ActionParameterType that controls the
 * missing-entity warning.
 */
package org.velriren.ee.commons.discovery.api.model;

import org.velriren.ee.commons.discovery.affordance.descriptor.parameter.ActionParameterType;
import org.velriren.ee.commons.discovery.dashboard.model.Warning;
import org.velriren.ee.commons.discovery.entity.Entity;

public class RequestBodyInfo extends EntityVarInfo {

	private final int index;

	private final int size;

	private final ActionParameterType parameterType;

	public RequestBodyInfo(int index, int size, Class<?> typeClass, Entity entity) {
		this(index, size, typeClass, entity, null);
	}

	public RequestBodyInfo(int index, int size, Class<?> typeClass, Entity entity, ActionParameterType parameterType) {
		super("body", typeClass, entity, HttpParameterType.BODY);
		this.index = index;
		this.size = size;
		this.parameterType = parameterType;

		addEntityWarning();

	}

	public int getIndex() {
		return index;
	}

	public int getSize() {
		return size;
	}

	/**
	 * Runs after the base constructor's rules. A body without an entity gets an entity warning
	 * that replaces any earlier one, unless its ActionParameterType says not to warn; a null type
	 * always warns. A body with an entity keeps the warning from the base rules.
	 */
	protected void addEntityWarning() {
		if (getEntity() == null || getEntity().equals(Entity.NO_ENTITY)) {

			if (parameterType == null || parameterType.shouldWarn()) {
				this.warning = Warning.entityWarning("Request body ", getTypeClass());
			}
		}
	}

}
