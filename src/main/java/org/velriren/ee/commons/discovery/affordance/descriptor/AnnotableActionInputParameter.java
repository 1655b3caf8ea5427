/*
 * Adapts an ActionParameterType to the input-parameter interface. Every type-related query is
 * forwarded to the wrapped type, while the name, value and resolver are fixed in the base at
 * construction. The resolver is read once in the constructor, so the type must already have built
 * it; for ActionParameterTypeImpl that means after doSetValues. If the type later replaces its
 * resolver, this parameter keeps the old one.
 */
package org.velriren.ee.commons.discovery.affordance.descriptor;

import java.util.Map;

import org.velriren.ee.commons.discovery.affordance.descriptor.parameter.ActionParameterType;
import org.velriren.ee.commons.discovery.api.model.HttpParameterType;
import org.velriren.ee.commons.discovery.entity.EntityValidationContext;
import org.velriren.ee.commons.discovery.entity.IdFieldNameMatcher;
import org.velriren.services.Type;

/**
 * Action input parameter described by its parameter type.
 */
public class AnnotableActionInputParameter extends AbstractActionInputParameter {

    private final ActionParameterType type;

    /**
     * A null name takes the type's parameter name.
     */
    public AnnotableActionInputParameter(ActionParameterType type, Object value, String name) {
        // getName returns this possibly prefixed name, e.g. "address.city", while getParameterName
        // always returns the type's own name.
        super(name != null ? name : type.getParamName(), value, type.getPossibleValues());
        this.type = type;
    }

    @Override
    public String getParameterName() {
        return type.getParamName();
    }

    @Override
    public Class<?> getParameterType() {
        return type.getParameterType();
    }

    @Override
    public Class<?> getNestedParameterType() {
        return type.getNestedParameterType();
    }

    @Override
    public Class<?> getDeclaringType() {
        return type.getDeclaringType();
    }

    @Override
    public HttpParameterType getHttpParameterType() {
        return type.getHttpParameterType();
    }

    @Override
    public boolean isRequired() {
        return type.isRequired();
    }

    @Override
    public boolean isExplicitNoEntity() {
        return type.isExplicitNoEntity();
    }

    @Override
    public boolean shouldWarn() {
        return type.shouldWarn();
    }

    @Override
    public EntityValidationContext getEntityValidationInfo() {
        return type.getEntityValidationInfo();
    }

    @Override
    public boolean autoUpdateEntityValidationInfo(IdFieldNameMatcher idMatcher) {
        // Replaces the base's constant false. A binding inferred here shows through
        // getEntityValidationInfo and so turns getProtectionType into ENTITY.
        return type.autoUpdateEntityValidationInfo(idMatcher);
    }

    @Override
    public Type getHtmlInputFieldType() {
        return type.getHtmlInputFieldType();
    }

    @Override
    public Map<String, Object> getInputConstraints() {
        return type.getInputConstraints();
    }
}
