/*
 * Maps a parameter, a handler method's return type or a class to the class it carries. typeFor
 * finds the first registered TypeManager whose type accepts the raw class, and that manager
 * resolves it. A missing manager, a null result and any exception all end as NoEntity.TYPE. The
 * base class registers nothing; instance is a TypeManagerRepositoryImpl whose getValues supplies
 * the list.
 */
package org.velriren.ee.commons.discovery.resolve;

import org.velriren.ee.commons.ResolvableType;
import org.velriren.ee.commons.discovery.HandlerMethod;
import org.velriren.ee.commons.discovery.api.model.MethodParameter;

/**
 * Helper for provide Entity for Controller methods.
 *
 */
public class TypeManagerRepository {

    public static final TypeManagerRepository instance = new TypeManagerRepositoryImpl();

    public Class<?> getParamClass(MethodParameter parameter) {
        ResolvableType type = parameter.getResolvableType();
        return getTargetClass(type);
    }

    public Class<?> getReturnClass(HandlerMethod method) {
        Class<?> implementationClass = method.getBeanType();
        ResolvableType type = ResolvableType.forMethodReturnType(method.getMethod(), implementationClass);
        return getTargetClass(type);
    }

    public Class<?> getTargetClass(Class<?> clazz) {
        ResolvableType type = ResolvableType.forClass(clazz);
        return getTargetClass(type);
    }

    public Class<?> getTargetClass(ResolvableType type) {
        try {
            TypeManager manager = typeFor(type);
            Class<?> targetClass = null;
            if (manager != null) {
                targetClass = manager.resolve(type);
            }
            return targetClass == null ? NoEntity.TYPE : targetClass;
        } catch (Exception e) {
            return NoEntity.TYPE;
        }
    }

    public TypeManager[] getValues() {
        return new TypeManager[0]; // default
    }

    public TypeManager typeFor(ResolvableType type) {
        ResolvableType resovedType;
        Class<?> targetClass;
        // For an array the lookup uses the component's raw class, so Foo[] finds whichever manager
        // accepts Foo.
        if (type.isArray()) {
            resovedType = type.getComponentType();
            targetClass = resovedType.getRawClass();
        }
        else if (type.getRawClass() == null) {
            resovedType = type;
            targetClass = resovedType.resolve();
        }
        else {
            resovedType = type;
            targetClass = resovedType.getRawClass();
        }

        // The order of getValues matters: the first manager whose type is assignable from the
        // target class wins.
        for (TypeManager manager : getValues()) {
            if (manager.getType().isAssignableFrom(targetClass)) {
                return manager;
            }
        }

        return null;
    }
}
