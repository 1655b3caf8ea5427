/*
 * Describes one named endpoint variable (path variable, request param, body, nested field or
 * returned field) together with the entity it maps to, its protection type and a dashboard
 * warning. It is built either from a raw name, type and Entity, or from an
 * InternalActionInputParameter whose validation info, protection, required flag and warning
 * switches it copies. Each constructor and setEntity end by re-running the warning rules, so the
 * warning follows the latest entity. setProtection and setValidationContext do not re-run them.
 */
package org.velriren.ee.commons.discovery.api.model;

import java.util.Collection;
import java.util.Map;

import org.velriren.ee.commons.discovery.dashboard.model.DashboardEntity;
import org.velriren.ee.commons.discovery.dashboard.model.Warning;
import org.velriren.ee.commons.discovery.dashboard.model.WarningType;
import org.velriren.ee.commons.discovery.entity.Entity;
import org.velriren.ee.commons.discovery.entity.EntityValidationContext;
import org.velriren.ee.commons.discovery.entity.IdFieldNameMatcher;
import org.velriren.ee.commons.discovery.entity.IdFieldNameMatcherRepository;
import org.velriren.ee.commons.discovery.entity.JPAUtils;
import org.velriren.ee.commons.discovery.resolve.NoEntity;
import org.velriren.services.ProtectionType;
import org.velriren.services.Type;

public class EntityVarInfo extends VarInfo implements DashboardEntity {

	/**
	 * Type class marking a variable whose entity is not defined; variables of this type are exempt
	 * from the unmapped id warning.
	 */
	public static final Class<?> PATH_VARIABLE_NOT_DEFINED = NoEntity.TYPE;

	/**
	 * protection type for the field or return entity
	 */
	ProtectionType protection = ProtectionType.BLACKLIST;

	boolean required;

	/**
	 * Source parameter, set only by the parameter-based constructors; when null, getDeclaringType
	 * yields an empty string and getProtectionTypeExtraInfo returns an empty string.
	 */
	InternalActionInputParameter parameter;

	private Entity entity;

	private EntityValidationContext context;

	private final HttpParameterType parameterType;

	/**
	 * When false, addWarningIfAny clears the warning instead of evaluating the rules; the
	 * parameter-based constructors take it from the parameter's shouldWarn.
	 */
	boolean shouldWarn = true;

	/**
	 * True for fields of returned data; it suppresses the nested collection warning.
	 */
	boolean returnedData = false;

	/**
	 * Copied from the parameter; it suppresses the unmapped id warning.
	 */
	boolean explicitNoEntity = false;

	public EntityVarInfo(String name, Class<?> typeClass, Entity entity, HttpParameterType parameterType) {
		this(name, typeClass, entity, parameterType, false);
	}

	/**
	 * parameterType is assigned before setEntity because setEntity runs the warning rules, whose
	 * messages call parameterType.name(). The context is built from entity.id first because
	 * setEntity writes into it, so entity must not be null. A real entity switches protection to
	 * ENTITY.
	 */
	public EntityVarInfo(String name, Class<?> typeClass, Entity entity, HttpParameterType parameterType, boolean returnedData) {
		super(name, typeClass);

		this.returnedData = returnedData;
		this.entity = entity;
		this.context = new EntityValidationContext(entity.id);

		this.parameterType = parameterType;

		setEntity(entity);
		addWarningIfAny();

	}

	public EntityVarInfo(InternalActionInputParameter param) {
		this(param, false);
	}

	/**
	 * Falls back to NO_ENTITY with a fresh context when the parameter has no validation info.
	 * Protection is copied straight from the parameter, without the ENTITY promotion that
	 * setEntity applies.
	 */
	public EntityVarInfo(InternalActionInputParameter param, boolean returnedData) {
		super(param.getName(), param.getParameterType());

		this.parameter = param;

		this.returnedData = returnedData;

		explicitNoEntity = param.isExplicitNoEntity();
		this.shouldWarn = param.shouldWarn();

		if (param.getEntityValidationInfo() != null) {
			this.entity = param.getEntityValidationInfo().getEntity();
			this.context = param.getEntityValidationInfo();
		}
		else {
			this.entity = Entity.NO_ENTITY;
			this.context = new EntityValidationContext(entity.id);
		}

		protection = param.getProtectionType();
		required = param.isRequired();
		parameterType = param.getHttpParameterType();

		addWarningIfAny();

	}

	public boolean isRequired() {
		return required;
	}

	public boolean isReturnedData() {
		return returnedData;
	}

	/**
	 * Any entity other than NO_ENTITY forces protection to ENTITY; setting NO_ENTITY leaves the
	 * previous protection as it was. The warning is recomputed afterwards.
	 */
	public void setEntity(Entity entity) {
		this.entity = entity;
		this.context.setEntity(entity);
		if (!Entity.NO_ENTITY.equals(entity)) {
			protection = ProtectionType.ENTITY;
		}
		addWarningIfAny();
	}

	public boolean isValidEntity() {
		return !Entity.NO_ENTITY.equals(entity);
	}

	/**
	 * @return the entity
	 */
	public Entity getEntity() {
		return entity;
	}

	/**
	 * @return the context
	 */
	public EntityValidationContext getValidationContext() {
		return context;
	}

	/**
	 * Replaces only the context; entity and warning are not updated.
	 */
	public void setValidationContext(EntityValidationContext context) {
		this.context = context;
	}

	public boolean isEditableVar() {
		return protection.isEditable();
	}

	public String getEditable() {
		return protection.getCategory();
	}

	public String getProtection() {
		return protection.toString().toLowerCase();
	}

	public void setProtection(ProtectionType protection) {
		this.protection = protection;
	}

	/**
	 * Returns the declaring class's simple name with a space on each side, for example " Order "
	 * for a field of Order, or an empty string when there is no parameter or declaring type, so it
	 * can be spliced into warning text.
	 */
	private String getDeclaringType() {
		return parameter != null && parameter.getDeclaringType() != null ? " " + parameter.getDeclaringType().getSimpleName() + " " : "";
	}

	private void addWarningIfAny() {

		if (shouldWarn) {
			doAddWarningIfAny();
		}
		else {
			this.warning = null;
		}
	}

	/**
	 * Rules are tried in order and the first match wins: an id-like name with no entity, a non-id
	 * name ending in name that maps to an entity, a non-returned nested collection still under
	 * BLACKLIST, a JAX-RS Response type, and a JPA entity with a composite key but no entity.
	 * Otherwise the warning is cleared.
	 */
	private void doAddWarningIfAny() {
		final String nameMatch = this.getName().toLowerCase();
		final IdFieldNameMatcher matcher = IdFieldNameMatcherRepository.get();
		// Names ending in valid, enum types and the NoEntity marker type never get the unmapped id
		// warning, for example a variable named customerValid.
		if (!explicitNoEntity && matcher.matches(nameMatch) && !nameMatch.endsWith("valid") && (getEntity() == null || getEntity().equals(Entity.NO_ENTITY))
				&& !getTypeClass().isEnum() && !getTypeClass().equals(PATH_VARIABLE_NOT_DEFINED)) {
			this.warning = new Warning("Id " + parameterType.name().toLowerCase() + getDeclaringType() + " property without mapping!", WarningType.UNIDENTIFIED_ID);
		}
		else if (!matcher.matches(nameMatch) && nameMatch.endsWith("name") && getEntity() != null && !getEntity().equals(Entity.NO_ENTITY)) {
			this.warning = new Warning("Name " + parameterType.name().toLowerCase() + " property as an entity!", WarningType.NAME_ENTITY);
		}
		else if (!returnedData && parameterType == HttpParameterType.NESTED && protection == ProtectionType.BLACKLIST && Collection.class.isAssignableFrom(getTypeClass())) {
			this.warning = new Warning(getDeclaringType() + "Collection should store entities or activate FIELD subentity validationType ",
					WarningType.SUBENTITY_VALIDATION_TYPE);
		}
		else if (getTypeClass().getName().equals("javax.ws.rs.core.Response")) {
			this.warning = new Warning(
					"JAX-RS Response objects will be properly updated once they are used @TrustAssertion on method could fix the mapping without requiring a first request",
					WarningType.JAXRS_RESPONSE);
		}
		else if (entity == Entity.NO_ENTITY && JPAUtils.isJpaEntityAndHasCompositeKey(getTypeClass())) {
			this.warning = new Warning("Multiple @Id fields found in Jpa Entity " + getTypeClass().getSimpleName(), WarningType.JPA_COMPOSITE_KEY);
		}
		else {
			this.warning = null;
		}
	}

	public ProtectionType getProtectionType() {
		return protection;
	}

	/**
	 * Applies only to WHITELIST variables that have a parameter: returns the HTML input type if
	 * one is set, else "pattern" when a non-empty pattern constraint exists, else an empty string.
	 * getInputConstraints is read without a null check, so it must return a map here.
	 */
	public String getProtectionTypeExtraInfo() {
		if (protection == ProtectionType.WHITELIST && parameter != null) {
			Type type = parameter.getHtmlInputFieldType();
			if (type != null) {
				return type.toString();
			}
			Map<String, Object> constraints = parameter.getInputConstraints();
			String pattern = (String) constraints.get("pattern");
			if (pattern != null && pattern.length() > 0) {
				return "pattern";
			}
		}
		return "";
	}

	/**
	 * @return the parameter
	 */
	public InternalActionInputParameter getParameter() {
		return parameter;
	}

}
