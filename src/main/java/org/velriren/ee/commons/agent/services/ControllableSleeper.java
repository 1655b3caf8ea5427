/*
 * Sleeper that ignores the requested duration and blocks on its own monitor until awake() notifies
 * it or the thread is interrupted.
 */
package org.velriren.ee.commons.agent.services;

import org.slf4j.LoggerFactory;

public class ControllableSleeper implements Sleeper {

    private static final org.slf4j.Logger LOGGER = LoggerFactory.getLogger(ControllableSleeper.class);

    @Override
    public void sleep(long millis) {
        try {
            synchronized (this) {
                wait();
            }
        } catch (InterruptedException e) {
            // if terminate signal is received
            LOGGER.debug("Interrupted signal received", e);
        }
    }

    public void awake() {
        synchronized (this) {
            // Wakes a single waiting thread; a call made before sleep starts waiting is not
            // remembered.
            notify();
        }
    }
}
