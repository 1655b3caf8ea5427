package org.velriren.ee.commons.discovery.resolve;

/**
 * Class that represents the absence of an entity.
 *
 */
public class NoEntity {

    /**
     * Returned by TypeManagerRepository when no target class resolves, so callers compare against
     * it and never get null.
     */
    public static final Class<NoEntity> TYPE = NoEntity.class;

    /**
     * Returns true if clazz is NoEntity.
     *
     * @param clazz class to compare with NoEntity
     * @return true if clazz is NoEntity.
     */
    public static boolean isNoEntity(Class<?> clazz) {
        // We compare only class name
        return clazz != null && "NoEntity".equals(clazz.getSimpleName());
    }
}
