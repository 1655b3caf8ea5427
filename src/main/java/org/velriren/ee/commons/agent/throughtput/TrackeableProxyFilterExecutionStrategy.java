package org.velriren.ee.commons.agent.throughtput;

import org.velriren.ee.commons.agent.services.FilterExecutionStrategyService;
import org.velriren.ee.commons.analyzers.HttpRequest;

/**
 * Delegating strategy that records the call stack of the last {@code isActive} check.
 */
public abstract class TrackeableProxyFilterExecutionStrategy implements FilterExecutionStrategy, FilterExecutionStrategyService.FilterExecution {
    private final FilterExecutionStrategy target;
    private StackTraceElement[] stack;

    public TrackeableProxyFilterExecutionStrategy(FilterExecutionStrategy target) {
        this.target = target;
    }

    public boolean isActive(HttpRequest url) {
        // Each call overwrites the shared field, even when calls come from different threads. The
        // stack is captured before delegating, so it is recorded even if the target throws.
        this.stack = Thread.currentThread().getStackTrace();
        return target.isActive(url);
    }

    /**
     * Null until isActive has been called at least once.
     */
    public StackTraceElement[] getStack() {
        return stack;
    }
}
