package org.velriren.ee.commons.agent.throughtput;

import org.velriren.ee.commons.analyzers.HttpRequest;

public interface FilterExecutionStrategy {
    /**
     * Decides per request whether filter processing runs.
     */
    boolean isActive(HttpRequest httpRequest);
}
