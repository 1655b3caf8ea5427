package org.velriren.ee.commons.agent.services;

import org.velriren.ee.commons.agent.services.dataflow.LocalDataFlow;
import org.velriren.ee.commons.agent.services.dataflow.LocalDataFlowHolder;

/**
 * Per-thread data flow: the getter returns a holder, while the setter takes the bare observer.
 */
public interface DataFlow {

    /**
     * Returns the current thread data flow observer.
     *
     * @return Data flow observer.
     */
    LocalDataFlowHolder getLocalDataFlow();

    /**
     * Update the current thread with the provided observer.
     *
     * @param observer Observer.
     */
    void setLocalDataFlow(LocalDataFlow observer);

}
