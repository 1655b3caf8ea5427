package org.velriren.ee.commons.discovery.resolve;

/**
 * Helper for resolving entity or dto.
 */
public interface TypeManager extends ClassResolver {

    /**
     * Base type this manager handles; the repository matches targets assignable to it.
     */
    Class<?> getType();
}
