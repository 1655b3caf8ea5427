/*
 * Holds no state: every query answers "not tainted", and every addition is dropped.
 */
package org.velriren.ee.commons.agent.services.dataflow;

import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.threat.VulnerabilityOrigin;

/**
 * Used when no data flow is tracked: nothing is stored and nothing is tainted.
 */
public class EmptyTaintedObjects implements TaintedObjects {

    @Override
    public TaintedObject<String> addCharSequence(final String name, final String value, final VulnerabilityOrigin origin,
            final VulnerabilityOriginType type) {
        // Callers get null rather than a TaintedObject and must handle it.
        return null;
    }

    @Override
    public boolean contains(final Object value) {
        return false;
    }

    @Override
    public TaintedObject<?> get(final Object value) {
        return null;
    }

    @Override
    public void withDetails() {
    }

}
