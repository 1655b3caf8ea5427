/*
 * Wraps a MethodParameter and answers every type question (nested type, declaring class, generic
 * type, annotations) by delegating to it. The two constructors differ only in where the HTTP
 * source, requiredness and type come from. The first derives source and requiredness from the
 * parameter's annotations. The second takes them from an HttpParameter that was already described.
 * Both end with doSetValues once the fields are filled.
 */
package org.velriren.ee.commons.discovery.affordance.descriptor.parameter;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;

import org.velriren.ee.commons.TypeDescriptor;
import org.velriren.ee.commons.discovery.Discoverers;
import org.velriren.ee.commons.discovery.api.model.HttpParameter;
import org.velriren.ee.commons.discovery.api.model.HttpParameterInfo;
import org.velriren.ee.commons.discovery.api.model.MethodParameter;

/**
 * Parameter type of a handler method parameter.
 */
public class MethodParameterType extends ActionParameterTypeImpl {

    /**
     * Source of every delegated answer below; fixed at construction.
     */
    private final MethodParameter methodParameter;

    /**
     * Where the value comes from and whether it is required are asked of the published param
     * discoverer (see DiscovererRepository.newInstance).
     */
    public MethodParameterType(String paramName, MethodParameter methodParameter) {
        super(paramName);
        this.methodParameter = methodParameter;
        this.parameterType = methodParameter.getParameterType();
        HttpParameterInfo info = Discoverers.get().forParams().getParameterInfo(methodParameter.getParameterAnnotations());
        // With no info, the HTTP type and required flag stay as the superclass left them.
        if (info != null) {
            this.httpParameterType = info.getType();
            this.required = info.isRequired();
        }
        doSetValues();
    }

    public MethodParameterType(HttpParameter parameter, MethodParameter methodParameter) {
        super(parameter.getName());
        this.methodParameter = methodParameter;
        // The HttpParameter's own type wins; the method parameter's declared type fills in only
        // when the HttpParameter gives none.
        this.parameterType = parameter.getParameterType() != null ? parameter.getParameterType() : methodParameter.getParameterType();
        this.httpParameterType = parameter.getType();
        this.required = parameter.isRequired();
        doSetValues();
    }

    @Override
    public Class<?> getNestedParameterType() {
        return methodParameter.getNestedParameterType();
    }

    @Override
    public Class<?> getDeclaringType() {
        return methodParameter.getContainingClass();
    }

    @Override
    public TypeDescriptor nested(int nestingLevel) {
        return methodParameter.nested(nestingLevel);
    }

    @Override
    public ParameterizedType getParameterizedType() {
        // A parameter declared as List<String> yields its ParameterizedType; a plain String or a
        // raw List yields null.
        return methodParameter.getGenericParameterType() instanceof ParameterizedType
                ? (ParameterizedType) methodParameter.getGenericParameterType() : null;
    }

    @Override
    Annotation[] getAnnotations() {
        return methodParameter.getParameterAnnotations();
    }
}
