package org.velriren.ee.commons.agent.services;

/**
 * Returns the current time.
 */
public interface Clock {

    /**
     * Shared instance; interface fields are implicitly public static final.
     */
    Clock SYSTEM = new SystemClock();

    long now();

}
