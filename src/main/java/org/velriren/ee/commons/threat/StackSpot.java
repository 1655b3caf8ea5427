/*
 * Holds one stack snapshot; forSink is the only way to build one.
 */
package org.velriren.ee.commons.threat;

/**
 * The call stack at the point where a vulnerability reached its sink.
 */
public class StackSpot {

    private final StackTraceElement[] stackTrace;

    private StackSpot(StackTraceElement[] stackTrace) {
        this.stackTrace = stackTrace;
    }

    /**
     * Captures the current thread's stack.
     */
    public static StackSpot forSink() {
        // The Throwable is built here, so the top frame is forSink itself and the next frame is
        // its caller.
        return new StackSpot(new Throwable().getStackTrace());
    }

    public StackTraceElement[] getStackTrace() {
        return stackTrace;
    }
}
