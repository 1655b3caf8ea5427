/*
 * Turns a ResolvableType into the class it targets. DEFAULT takes the raw class and falls back to
 * resolving the type. GenericTypeResolver picks one generic argument by index and hands it back to
 * the shared repository for another round.
 */
package org.velriren.ee.commons.discovery.resolve;

import org.velriren.ee.commons.ResolvableType;

/**
 * Resolves the target class of a {@link ResolvableType}.
 */
interface ClassResolver {
    static final ClassResolver DEFAULT = new ClassResolver() {
        @Override
        public Class<?> resolve(ResolvableType type) {
            Class<?> clazz = type.getRawClass();
            if (clazz == null) {
                clazz = type.resolve();
            }
            return clazz;
        }
    };

    Class<?> resolve(ResolvableType type);

    static class GenericTypeResolver implements ClassResolver {
        private final int index;

        public GenericTypeResolver(int index) {
            this.index = index;
        }

        @Override
        public Class<?> resolve(ResolvableType type) {
            // If the type has no generic at this index, for example a subclass that fixes its type
            // arguments, the search climbs to the supertype and retries there.
            if (type.getGeneric(index).equals(ResolvableType.NONE)) {
                ResolvableType superType = type.getSuperType();
                if (!superType.equals(ResolvableType.NONE)) {
                    return resolve(type.getSuperType());
                }
            }

            Class<?> result = null;
            ResolvableType genericType = type.getGeneric(index);
            if (!genericType.equals(ResolvableType.NONE)) {
                TypeManager manager = TypeManagerRepository.instance.typeFor(genericType);
                if (manager != null) {
                    result = manager.resolve(genericType);
                }
            }
            return result;
        }
    }

}
