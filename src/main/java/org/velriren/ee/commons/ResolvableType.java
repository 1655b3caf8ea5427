/*
 * Each factory and navigation method asks Spring's ResolvableType for a result and passes it
 * through of(). Callers therefore only ever see this wrapper, and an unresolvable result always
 * comes back as the single NONE instance. Queries such as resolve, getRawClass and isArray read
 * the wrapped type directly.
 */
package org.velriren.ee.commons;

import java.lang.reflect.Method;

/**
 * Thin wrapper over spring-core's ResolvableType (whose constructors are private), with only the
 * members that discovery calls. NONE is canonical: every unresolvable type wraps Spring's NONE and
 * compares equal to it.
 */
public final class ResolvableType {

    public static final ResolvableType NONE = new ResolvableType(org.springframework.core.ResolvableType.NONE);

    private final org.springframework.core.ResolvableType type;

    private ResolvableType(org.springframework.core.ResolvableType type) {
        this.type = type;
    }

    private static ResolvableType of(org.springframework.core.ResolvableType type) {
        // Mapping Spring's NONE to this NONE by identity lets callers test for it with ==; for
        // example, getGeneric(5) on a type with one generic gives NONE.
        return type == org.springframework.core.ResolvableType.NONE ? NONE : new ResolvableType(type);
    }

    public static ResolvableType forClass(Class<?> clazz) {
        return of(org.springframework.core.ResolvableType.forClass(clazz));
    }

    public static ResolvableType forMethodReturnType(Method method, Class<?> implementationClass) {
        return of(org.springframework.core.ResolvableType.forMethodReturnType(method, implementationClass));
    }

    public static ResolvableType forMethodParameter(MethodParameter methodParameter) {
        return of(org.springframework.core.ResolvableType.forMethodParameter(methodParameter));
    }

    public Class<?> getRawClass() {
        return type.getRawClass();
    }

    public Class<?> resolve() {
        // Gives null when the type cannot be resolved to a class.
        return type.resolve();
    }

    public ResolvableType getGeneric(int... indexes) {
        return of(type.getGeneric(indexes));
    }

    public ResolvableType getSuperType() {
        return of(type.getSuperType());
    }

    public boolean isArray() {
        return type.isArray();
    }

    public ResolvableType getComponentType() {
        return of(type.getComponentType());
    }

    @Override
    public boolean equals(Object other) {
        // Equality and hash both come from the wrapped Spring type, so two wrappers of equal types
        // are equal and hash alike.
        return other instanceof ResolvableType && type.equals(((ResolvableType) other).type);
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }

    @Override
    public String toString() {
        return type.toString();
    }
}
