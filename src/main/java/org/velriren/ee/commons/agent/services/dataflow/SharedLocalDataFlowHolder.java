/*
 * Gives each thread its own data flow through a ThreadLocal, created lazily as a
 * ThreadLocalDataFlow the first time that thread asks. update swaps in a caller's flow and returns
 * the one before it. getTaintedObjects exposes the current flow as a store of tainted values when
 * it is one. EMPTY keeps nothing, and its empty store is also what getTaintedObjects falls back
 * to.
 */
package org.velriren.ee.commons.agent.services.dataflow;

/**
 * One holder for all threads; each thread gets its own ThreadLocalDataFlow on first use.
 */
public class SharedLocalDataFlowHolder implements LocalDataFlowHolder {

    /**
     * Tracks nothing: no flow, no tainted values.
     */
    public static final LocalDataFlowHolder EMPTY = new LocalDataFlowHolder() {

        private final TaintedObjects empty = new EmptyTaintedObjects();

        @Override
        public LocalDataFlow update(final LocalDataFlow elem) {
            return null;
        }

        @Override
        public LocalDataFlow getLocalDataFlow() {
            return null;
        }

        @Override
        public TaintedObjects getTaintedObjects() {
            return empty;
        }

        @Override
        public void clearLocalDataFlow() {
        }

        @Override
        public String toString() {
            return "EMPTY";
        }
    };

    /**
     * initialValue means get() never returns null: a thread with no flow, or whose flow was
     * removed, gets a new empty ThreadLocalDataFlow.
     */
    private final ThreadLocal<LocalDataFlow> flow = new ThreadLocal<LocalDataFlow>() {
        @Override
        protected LocalDataFlow initialValue() {
            return new ThreadLocalDataFlow();
        }
    };

    /**
     * A null flow removes the current one, so the next use starts a fresh flow.
     */
    @Override
    public LocalDataFlow update(final LocalDataFlow elem) {
        // The read happens before the change, so a thread with no flow yet first gets a fresh
        // ThreadLocalDataFlow, and that flow is returned as the previous one.
        final LocalDataFlow previous = flow.get();
        if (elem == null) {
            flow.remove();
        } else {
            flow.set(elem);
        }
        return previous;
    }

    @Override
    public LocalDataFlow getLocalDataFlow() {
        return flow.get();
    }

    /**
     * The current flow when it keeps tainted values, else a store that keeps none.
     */
    @Override
    public TaintedObjects getTaintedObjects() {
        final LocalDataFlow current = flow.get();
        // A flow set through update that does not implement TaintedObjects falls back to the empty
        // store, so callers never receive null.
        return current instanceof TaintedObjects ? (TaintedObjects) current : EMPTY.getTaintedObjects();
    }

    @Override
    public void clearLocalDataFlow() {
        // Removing rather than setting null lets the next get() build a fresh flow; all tainted
        // values of this thread are dropped with the old one.
        flow.remove();
    }

}
