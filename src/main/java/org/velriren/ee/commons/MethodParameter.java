/*
 * Wraps spring-core's MethodParameter so that creating, re-targeting and copying a parameter all
 * return this subclass. Each factory builds Spring's parameter and passes it through the copy
 * constructor.
 */
package org.velriren.ee.commons;

import java.lang.reflect.Method;

/**
 * spring-core's MethodParameter, with factories and copies that return this type.
 */
public class MethodParameter extends org.springframework.core.MethodParameter {

    public MethodParameter(org.springframework.core.MethodParameter original) {
        super(original);
    }

    public static MethodParameter forExecutable(Method method, int parameterIndex) {
        return new MethodParameter(org.springframework.core.MethodParameter.forExecutable(method, parameterIndex));
    }

    @Override
    public MethodParameter withContainingClass(Class<?> containingClass) {
        // The cast holds only while Spring's copy goes through clone(), and clone() below builds
        // this subclass.
        return (MethodParameter) super.withContainingClass(containingClass);
    }

    @Override
    public MethodParameter clone() {
        // Copying through the copy constructor, not Object.clone, makes the copy this subclass.
        return new MethodParameter(this);
    }
}
