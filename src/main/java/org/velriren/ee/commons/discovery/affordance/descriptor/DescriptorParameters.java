/*
 * Wraps each parameter of a reflected method in a MethodParameter whose containing class is the
 * given bean type. The array is built once at construction.
 */
package org.velriren.ee.commons.discovery.affordance.descriptor;

import java.lang.reflect.Method;

import org.velriren.ee.commons.discovery.api.model.MethodParameter;
import org.velriren.ee.commons.discovery.api.model.MethodParameterImpl;

public class DescriptorParameters {
    private final Class<?> beanType;
    private final MethodParameter[] parameters;

    public DescriptorParameters(Class<?> beanType, Method method) {
        this.beanType = beanType;

        // Sized by the method's parameter count, so a no-argument method yields an empty array,
        // not null.
        parameters = new MethodParameter[method.getParameterTypes().length];
        for (int i=0; i < parameters.length; i++) {
            parameters[i] = new MethodParameterImpl(org.velriren.ee.commons.MethodParameter
                    .forExecutable(method, i)
                    .withContainingClass(this.beanType));
        }
    }

    public Class<?> getBeanType() {
        return beanType;
    }

    public MethodParameter[] getParameters() {
        // Hands out the internal array rather than a copy, so writes by callers show up here.
        return parameters;
    }
}
