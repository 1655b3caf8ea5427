/*
 * Detector status for one input origin, adding whether any detection is active and a settable
 * application detection policy.
 */
package org.velriren.ee.commons.analyzers;

import org.velriren.ee.commons.config.Configurable;

public interface InputStatus extends DetectorStatus, Configurable{

    boolean isAnyDetectionActive();

    DetectionPolicy getAppDetectionPolicy();

    void setAppDetectionPolicy(DetectionPolicy detectionPolicy);
}
