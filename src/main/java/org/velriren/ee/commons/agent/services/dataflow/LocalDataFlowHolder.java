/*
 * Contract for handing out the per-thread data flow and its store of tainted values;
 * clearLocalDataFlow drops the current thread's flow.
 */
package org.velriren.ee.commons.agent.services.dataflow;

import org.velriren.ee.commons.app.Holder;

/**
 * Gives each thread its data flow. update installs a flow for the current thread and returns the
 * previous one.
 */
public interface LocalDataFlowHolder extends Holder<LocalDataFlow> {

    LocalDataFlow getLocalDataFlow();

    TaintedObjects getTaintedObjects();

    void clearLocalDataFlow();

}
