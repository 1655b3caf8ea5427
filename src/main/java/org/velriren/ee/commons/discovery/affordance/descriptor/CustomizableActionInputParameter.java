/*
 * Describes a request body that an action takes as input, with fixed, empty, internal-type
 * suggestions. It can be built from an actual body object, whose runtime class becomes the
 * parameter type, or from a class alone with no value. Every instance reports a required BODY
 * parameter with warnings enabled and no nested type, validation context or declaring type.
 */
package org.velriren.ee.commons.discovery.affordance.descriptor;

import org.velriren.ee.commons.discovery.affordance.descriptor.parameter.ActionParameterTypeImpl;
import org.velriren.ee.commons.discovery.api.model.HttpParameterType;
import org.velriren.ee.commons.discovery.entity.EntityValidationContext;
import org.velriren.services.SuggestType;

public class CustomizableActionInputParameter extends AbstractActionInputParameter {

    private final Class<?> parameterType;

    /**
     * @param name The name of the customizable request body.
     * @param requestBody The request body object.
     */
    public CustomizableActionInputParameter(final String name, final Object requestBody) {
        super(name, requestBody,
                new ActionParameterTypeImpl.FixedPossibleValuesResolver<>(EMPTY_SUGGEST, SuggestType.INTERNAL));

        // The type comes from the object's runtime class, so requestBody must not be null or
        // getClass throws NullPointerException.
        this.parameterType = requestBody.getClass();
    }

    /**
     * @param name The name of the customizable request body.
     * @param parameterType The class of the request body argument.
     */
    public CustomizableActionInputParameter(final String name, final Class<?> parameterType) {
        // The value is null here, so callers can describe a body class without having an instance
        // of it.
        super(name, null,
                new ActionParameterTypeImpl.FixedPossibleValuesResolver<>(EMPTY_SUGGEST, SuggestType.INTERNAL));

        this.parameterType = parameterType;
    }

    @Override
    public HttpParameterType getHttpParameterType() {
        return HttpParameterType.BODY;
    }

    @Override
    public boolean isRequired() {
        return true;
    }

    @Override
    public String getParameterName() {
        return getName();
    }

    @Override
    public Class<?> getParameterType() {
        return this.parameterType;
    }

    @Override
    public Class<?> getNestedParameterType() {
        return null;
    }

    @Override
    public EntityValidationContext getEntityValidationInfo() {
        return null;
    }

    @Override
    public boolean shouldWarn() {
        return true;
    }

    @Override
    public Class<?> getDeclaringType() {
        return null;
    }

    @Override
    public boolean isExplicitNoEntity() {
        return false;
    }
}
