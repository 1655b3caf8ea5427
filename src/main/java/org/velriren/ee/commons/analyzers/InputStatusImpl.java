/*
 * Detection state for one input origin, held in a single volatile policy field so that a change
 * made on one thread is seen by other threads at once. Detection counts as active only while the
 * policy is ON. Properties are neither stored nor reported.
 */
package org.velriren.ee.commons.analyzers;

import java.util.Collections;
import java.util.Map;

/**
 * Detection switch for one input origin; on by default.
 */
public class InputStatusImpl implements InputStatus {

    private volatile DetectionPolicy appDetectionPolicy = DetectionPolicy.ON;

    @Override
    public boolean isAnyDetectionActive() {
        return getAppDetectionPolicy() == DetectionPolicy.ON;
    }

    @Override
    public DetectionPolicy getAppDetectionPolicy() {
        return appDetectionPolicy;
    }

    @Override
    public void setAppDetectionPolicy(DetectionPolicy detectionPolicy) {
        this.appDetectionPolicy = detectionPolicy;
    }

    /**
     * An input has no settings of its own beyond its policy.
     */
    @Override
    public void setProperties(Map<String, String> properties) {
    }

    @Override
    public Map<String, String> getProperties() {
        return Collections.emptyMap();
    }
}
