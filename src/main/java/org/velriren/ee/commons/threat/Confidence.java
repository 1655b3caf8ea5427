package org.velriren.ee.commons.threat;

/**
 * Confidence levels, from highest to lowest.
 * 
 * 
 */
public enum Confidence {
    /**
     * Declaration order is highest first, so ordinal and compareTo rank HIGHEST lowest.
     */
    HIGHEST, HIGH, MEDIUM, LOW
}
