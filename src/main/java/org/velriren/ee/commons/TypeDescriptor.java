/*
 * Each factory asks spring-core for a TypeDescriptor and rebuilds it through the public
 * constructor from its resolvable type, class and annotations, so callers receive this subclass.
 */
package org.velriren.ee.commons;

import java.lang.annotation.Annotation;

/**
 * spring-core's TypeDescriptor, with factories that return this type.
 */
public class TypeDescriptor extends org.springframework.core.convert.TypeDescriptor {

    private static final long serialVersionUID = 1L;

    public TypeDescriptor(org.springframework.core.ResolvableType resolvableType, Class<?> type, Annotation[] annotations) {
        super(resolvableType, type, annotations);
    }

    private static TypeDescriptor of(org.springframework.core.convert.TypeDescriptor descriptor) {
        // A null descriptor stays null, as when nested asks for a nesting level that the
        // parameter's type does not have.
        return descriptor == null ? null
                : new TypeDescriptor(descriptor.getResolvableType(), descriptor.getType(), descriptor.getAnnotations());
    }

    public static TypeDescriptor valueOf(Class<?> type) {
        return of(org.springframework.core.convert.TypeDescriptor.valueOf(type));
    }

    public static TypeDescriptor nested(MethodParameter methodParameter, int nestingLevel) {
        return of(org.springframework.core.convert.TypeDescriptor.nested(methodParameter, nestingLevel));
    }
}
