package org.velriren.ee.commons.analyzers;

/**
 * Switch for whether a detection feature is turned on.
 */
public enum DetectionPolicy {
    /**
     * The feature is turned off
     */
    OFF,

    /**
     * The feature is turned on
     */
    ON
}
