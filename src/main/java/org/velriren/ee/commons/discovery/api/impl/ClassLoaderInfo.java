/*
 * Records two class loaders at construction: the one that loaded the given object's class (null
 * when the object is null) and the calling thread's context loader at that moment.
 */
package org.velriren.ee.commons.discovery.api.impl;

public class ClassLoaderInfo {
    private final ClassLoader objectLoader;
    private final ClassLoader contextLoader;

    public ClassLoaderInfo(Object original) {
        this.objectLoader = original != null ? original.getClass().getClassLoader() : null;        
        this.contextLoader = Thread.currentThread().getContextClassLoader();
    }

    public ClassLoader getMainLoader() {
        return objectLoader;
    }

    public ClassLoader getContextLoader() {
        return contextLoader;
    }
}
