/*
 * Sends every call to the wrapped LocalDataFlowHolder; getInternalHolder exposes that holder for
 * callers that need to unwrap it.
 */
package org.velriren.ee.commons.agent.services.dataflow;

/**
 * Wraps a holder while call logging (log.calls) is on, counting each access in ProfileData.
 */
public class DebuggingLocalDataFlowHolder implements LocalDataFlowHolder {

    private final LocalDataFlowHolder holder;

    public DebuggingLocalDataFlowHolder(final LocalDataFlowHolder holder) {
        this.holder = holder;
    }

    public LocalDataFlowHolder getInternalHolder() {
        return holder;
    }

    @Override
    public LocalDataFlow update(final LocalDataFlow elem) {
        return holder.update(elem);
    }

    @Override
    public LocalDataFlow getLocalDataFlow() {
        // Only the two getters record a profile hit before delegating; update and
        // clearLocalDataFlow pass through uncounted.
        ProfileData.profileData();
        return holder.getLocalDataFlow();
    }

    @Override
    public TaintedObjects getTaintedObjects() {
        ProfileData.profileData();
        return holder.getTaintedObjects();
    }

    @Override
    public void clearLocalDataFlow() {
        holder.clearLocalDataFlow();
    }

}
