/*
 * Callback with a single hook that runs after a configuration property changes.
 */
package org.velriren.ee.commons.config;

/**
 * Called when a configuration property changes. Not Serializable: ConfigProperty tells its
 * constructors apart by that.
 */
public interface ConfigUpdater {

    void onConfigUpdate();
}
