/*
 * Memoizes the three mapping lookups of a delegate discoverer in one shared map. Every method is
 * synchronized, so each key reaches the delegate at most once, even with concurrent callers.
 */
package org.velriren.ee.commons.discovery.api.impl;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.velriren.ee.commons.discovery.api.MappingDiscoverer;

/**
 * Caches each answer of the wrapped discoverer, null answers included.
 */
public class CachedMappingDiscoverer implements MappingDiscoverer {

    private final MappingDiscoverer delegate;

    /**
     * Keys are controller classes, methods, or two-element lists for the pair lookup, so answers
     * of the three lookups never overwrite each other.
     */
    private final Map<Object, String> cache = new HashMap<Object, String>();

    public CachedMappingDiscoverer(MappingDiscoverer delegate) {
        this.delegate = delegate;
    }

    @Override
    public synchronized String getMapping(Class<?> controller) {
        // Uses containsKey rather than a null check, so a null mapping is stored and the delegate
        // is not asked again.
        if (!cache.containsKey(controller)) {
            cache.put(controller, delegate.getMapping(controller));
        }
        return cache.get(controller);
    }

    @Override
    public synchronized String getMapping(Method method) {
        if (!cache.containsKey(method)) {
            cache.put(method, delegate.getMapping(method));
        }
        return cache.get(method);
    }

    @Override
    public synchronized String getMapping(Class<?> controller, Method method) {
        // List equality compares elements, so a fresh list with the same controller and method
        // finds the same entry.
        Object key = Arrays.asList(controller, method);
        if (!cache.containsKey(key)) {
            cache.put(key, delegate.getMapping(controller, method));
        }
        return cache.get(key);
    }
}
