/*
 * Per-request store of tainted values. ThreadLocalDataFlow implements it with an IdentityHashMap,
 * and SharedLocalDataFlowHolder.EMPTY hands out one that keeps nothing.
 */
package org.velriren.ee.commons.agent.services.dataflow;

import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.threat.VulnerabilityOrigin;

/**
 * Tainted values of the current request, found by identity: an equal but distinct object is not
 * tainted.
 */
public interface TaintedObjects {

    /**
     * Taints the whole value as coming from the named input.
     */
    TaintedObject<String> addCharSequence(String name, String value, VulnerabilityOrigin origin, VulnerabilityOriginType type);

    /**
     * True only for the exact instance that was added, never for an equal copy.
     */
    boolean contains(Object value);

    TaintedObject<?> get(Object value);

    /**
     * Asks for detailed tracking for the rest of the request.
     */
    void withDetails();

}
