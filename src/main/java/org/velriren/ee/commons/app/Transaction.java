package org.velriren.ee.commons.app;

/**
 * Controls the current transaction.
 */
public interface Transaction extends org.velriren.ee.commons.function.AutoCloseable {

    /**
     * Pause the transaction, so that when another thread calls #resume() the thread
     * will obtain the transaction
     */
    public void pause();

    /**
     * Resumes the current transaction.
     */
    public void resume();

    /**
     * Utility method to get the current context.
     */
    public Context getContext();
}
