/*
 * Holds the name, recorded call value and allowed-values resolver shared by action input
 * parameters, and derives protection level, editability and container status from them.
 * getProtectionType combines three inputs: the entity binding from getEntityValidationInfo, the
 * resolver's suggestions and isEditableByType. It therefore depends on the subclass answering
 * getParameterType and getEntityValidationInfo. The HTML type, constraints and entity auto-binding
 * answer neutral defaults here, and subclasses may override them.
 */
package org.velriren.ee.commons.discovery.affordance.descriptor;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.velriren.ee.commons.discovery.PossibleValuesResolver;
import org.velriren.ee.commons.discovery.api.model.InternalActionInputParameter;
import org.velriren.ee.commons.discovery.entity.Entity;
import org.velriren.ee.commons.discovery.entity.EntityValidationContext;
import org.velriren.ee.commons.discovery.entity.IdFieldNameMatcher;
import org.velriren.services.ProtectionType;
import org.velriren.services.Suggest;
import org.velriren.services.Type;

/**
 * Base of the action input parameters: a name, the value of the call and its allowed values.
 */
public abstract class AbstractActionInputParameter implements InternalActionInputParameter {

    public static final List<Suggest<Object>> EMPTY_SUGGEST = Collections.emptyList();

    private final String name;

    private final Object value;

    /**
     * Must not be null: getProtectionType queries it without a check.
     */
    private final PossibleValuesResolver<?> possibleValues;

    public AbstractActionInputParameter(String name, Object value, PossibleValuesResolver<?> possibleValues) {
        this.name = name;
        this.value = value;
        this.possibleValues = possibleValues;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * ENTITY when bound to an entity; WHITELIST when the value is one of known values or its type
     * is not freely editable; else BLACKLIST.
     */
    @Override
    public ProtectionType getProtectionType() {
        EntityValidationContext context = getEntityValidationInfo();
        // A context holding the NO_ENTITY placeholder counts as unbound and falls through to the
        // value checks.
        if (context != null && context.getEntity() != null && !Entity.NO_ENTITY.equals(context.getEntity())) {
            return ProtectionType.ENTITY;
        }
        // Any suggestion from the resolver, queried with no arguments, means WHITELIST. A boolean
        // or enum parameter is WHITELIST even with an empty resolver, through isEditableByType.
        if (!possibleValues.getValues(Collections.emptyList()).isEmpty() || !isEditableByType()) {
            return ProtectionType.WHITELIST;
        }
        return ProtectionType.BLACKLIST;
    }

    /**
     * Booleans and enums take only known values.
     */
    @Override
    public boolean isEditableByType() {
        Class<?> type = getParameterType();
        // Both the primitive and the wrapper are tested because they are distinct Class objects.
        return !(type == boolean.class || type == Boolean.class || type.isEnum());
    }

    @Override
    public boolean autoUpdateEntityValidationInfo(IdFieldNameMatcher idMatcher) {
        return false;
    }

    @Override
    public Type getHtmlInputFieldType() {
        return null;
    }

    @Override
    public Map<String, Object> getInputConstraints() {
        return Collections.emptyMap();
    }

    @Override
    public String getValueFormatted() {
        // Keeps null as null instead of letting String.valueOf produce the text "null".
        return value != null ? String.valueOf(value) : null;
    }

    @Override
    public boolean isArrayOrCollection() {
        Class<?> type = getParameterType();
        // Maps are not counted here, unlike in DataType.isSingleValueType, so a Map parameter is
        // multi-valued there but not an array or collection here.
        return type.isArray() || Collection.class.isAssignableFrom(type);
    }

    @Override
    public String toString() {
        return name + ":" + getParameterType().getSimpleName();
    }
}
