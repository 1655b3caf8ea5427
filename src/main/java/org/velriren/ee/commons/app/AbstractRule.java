/*
 * Maps the older boolean blocking and enabled switches onto the ProtectionPolicy and
 * DetectionPolicy enums. Subclasses supply only the four policy getters and setters.
 */
package org.velriren.ee.commons.app;

import org.velriren.ee.commons.analyzers.DetectionPolicy;
import org.velriren.ee.commons.analyzers.ProtectionPolicy;

public abstract class AbstractRule implements Rule {

    @Override
    @Deprecated
    public void setBlocking(boolean blocking) {
        setProtectionPolicy(blocking ? ProtectionPolicy.BLOCK : ProtectionPolicy.MONITOR);
    }

    @Override
    @Deprecated
    public boolean isBlocking() {
        // Only BLOCK counts as blocking, and only ON counts as enabled, so every other enum value
        // reads as false.
        return getProtectionPolicy() == ProtectionPolicy.BLOCK;
    }

    @Override
    public boolean isEnabled() {
        return getDetectionPolicy() == DetectionPolicy.ON;
    }

    @Override
    public void setEnabled(boolean enabled) {
        setDetectionPolicy(enabled ? DetectionPolicy.ON : DetectionPolicy.OFF);
    }

}
