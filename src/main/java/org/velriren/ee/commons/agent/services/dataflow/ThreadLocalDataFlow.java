/*
 * Keeps one thread's tainted values in an IdentityHashMap, so a later lookup finds only the very
 * String instance handed to addCharSequence. addCharSequence wraps the value in a TaintedObject
 * with one range covering all of it, and contains and get look values up. There is no locking; the
 * holder gives each thread its own instance.
 */
package org.velriren.ee.commons.agent.services.dataflow;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.threat.VulnerabilityOrigin;

/**
 * The tainted values of one thread, kept by identity.
 */
public class ThreadLocalDataFlow implements LocalDataFlow, TaintedObjects {

    private final Map<Object, TaintedObject<?>> objects = new IdentityHashMap<>();

    private boolean details;

    /**
     * A null or empty value carries no taint and is not stored.
     */
    @Override
    public TaintedObject<String> addCharSequence(final String name, final String value, final VulnerabilityOrigin origin,
            final VulnerabilityOriginType type) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        // Example: value "abc" gives one range [0,3) tied to an InputInfo that carries the name,
        // value, origin and type.
        TaintedObject<String> object = new TaintedObject<>(value,
                Collections.singletonList(new TaintedRange(new InputInfo(name, value, origin, type), 0, value.length())));
        // Adding the same instance again replaces its earlier TaintedObject; an equal but distinct
        // string gets its own entry.
        objects.put(value, object);
        return object;
    }

    @Override
    public boolean contains(final Object value) {
        // The null check means null is never reported as tainted, even though an IdentityHashMap
        // would accept a null key.
        return value != null && objects.containsKey(value);
    }

    @Override
    public TaintedObject<?> get(final Object value) {
        return value != null ? objects.get(value) : null;
    }

    @Override
    public void withDetails() {
        details = true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("ThreadLocalDataFlow [details=").append(details).append(", tainted=").append(objects.size()).append(']');
        for (TaintedObject<?> object : objects.values()) {
            sb.append("\n\t").append(object);
        }
        return sb.toString();
    }

}
