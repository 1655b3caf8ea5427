/*
 * Carries the current Context and local data flow into work run on other threads. wrap captures
 * them at submission, and run installs them on the worker thread only while the task runs.
 */
package org.velriren.ee.commons.app;

/**
 * Runnable wrapper for Context passing to tasks executed by executors
 *
 */
public final class ContextAwareRunnable implements Runnable {

    private final Runnable delegate;
    private final ContextHolder.ContextData ctx;

    private ContextAwareRunnable(Runnable delegate, ContextHolder.ContextData ctx) {
        this.delegate = delegate;
        this.ctx = ctx;
    }

    public static Runnable wrap(Runnable runnable) {
        Context context = ContextHolder.getInfo();
        // Without a context bound to an application, the task is returned unwrapped and runs with
        // whatever state the worker thread has.
        if (context != null && context.getApplication() != null) {
            ContextHolder.ContextData data = new ContextHolder.ContextData(ContextHolder.getLocalDataFlow(), context);
            return new ContextAwareRunnable(runnable, data);
        }
        return runnable;
    }

    @Override
    public void run() {
        final ContextHolder.ContextData prev = ContextHolder.updateData(ctx);
        try {
            delegate.run();
        } finally {
            // Restoring in finally puts the worker thread's previous data back even when the task
            // throws.
            ContextHolder.updateData(prev);
        }
    }
}
