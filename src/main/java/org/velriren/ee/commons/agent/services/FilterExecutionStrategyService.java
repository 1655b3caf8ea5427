/*
 * track() returns a closeable FilterExecution handle that exposes a stack trace array.
 */
package org.velriren.ee.commons.agent.services;

public interface FilterExecutionStrategyService {

    FilterExecution track();

    interface FilterExecution extends org.velriren.ee.commons.function.AutoCloseable {

        StackTraceElement[] getStack();
    }
}
