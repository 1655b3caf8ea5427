package org.velriren.ee.commons.app;

/**
 * Provides extra data to analyzers.
 *
 * Currently, no methods to be defined.
 */
public interface SecurityInfo {
    /** Marker object */
}
