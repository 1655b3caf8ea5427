/*
 * A method parameter type that keeps the base setup from the HTTP and method parameters but
 * replaces the parameter class and marks the type as JSON.
 */
package org.velriren.ee.commons.discovery.affordance.descriptor.parameter;

import org.velriren.ee.commons.discovery.api.model.HttpParameter;
import org.velriren.ee.commons.discovery.api.model.MethodParameter;
import org.velriren.services.ParameterType;

public class JsonMethodParameterType extends MethodParameterType {

    public JsonMethodParameterType(final HttpParameter parameter, final MethodParameter methodParameter, final Class<?> parameterType) {
        super(parameter, methodParameter);
        // Assigned after super, so these values override whatever the base constructor set.
        this.parameterType = parameterType;
        this.type = ParameterType.JSON;
    }
}
