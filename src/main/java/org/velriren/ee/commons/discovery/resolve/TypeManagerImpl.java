package org.velriren.ee.commons.discovery.resolve;

import org.velriren.ee.commons.ResolvableType;

/**
 * TypeManager implementation that has all data needed to manage certain types. Base implementation.
 *
 */
public class TypeManagerImpl implements TypeManager {

    private final Class<?> type;

    private final ClassResolver classResolver;

    /**
     * Pairs a handled base type with its resolver. All resolving is delegated to the
     * ClassResolver.
     */
    TypeManagerImpl(Class<?> type, ClassResolver classResolver) {
        this.type = type;
        this.classResolver = classResolver;
    }

    @Override
    public Class<?> resolve(ResolvableType type) {
        return classResolver.resolve(type);
    }

    @Override
    public Class<?> getType() {
        return type;
    }

}
