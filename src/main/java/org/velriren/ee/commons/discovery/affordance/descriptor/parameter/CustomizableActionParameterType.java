/*
 * Describes a request body parameter that is always required and is known only by its class; all
 * three fields are assigned before doSetValues, so that call runs on a fully set-up object.
 */
package org.velriren.ee.commons.discovery.affordance.descriptor.parameter;

import org.velriren.ee.commons.discovery.api.model.HttpParameterType;

/**
 * Parameter type of a required request body known only by its class.
 */
public class CustomizableActionParameterType extends ActionParameterTypeImpl {

    public CustomizableActionParameterType(String paramName, Class<?> parameterType) {
        super(paramName);
        this.parameterType = parameterType;
        this.httpParameterType = HttpParameterType.BODY;
        this.required = true;
        doSetValues();
    }
}
