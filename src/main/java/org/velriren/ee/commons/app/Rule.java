/*
 * Defines the control surface for analyzers: detection and protection policies, plus the older
 * enabled and blocking flags that ObsoleteRule translates into those policies.
 */
package org.velriren.ee.commons.app;

import org.velriren.ee.commons.analyzers.DetectionPolicy;
import org.velriren.ee.commons.analyzers.ProtectionPolicy;

/**
 * Provides a way to modify the behaviour of Detectors/Analyzers.
 */
public interface Rule {

    /**
     * A shared rule that reports both policies as OFF and ignores every attempt to set them.
     */
    public static final Rule NO_RULE = new AbstractRule() {

        @Override
        public void setDetectionPolicy(final DetectionPolicy policy) {

        }

        @Override
        public DetectionPolicy getDetectionPolicy() {
            return DetectionPolicy.OFF;
        }

        @Override
        public ProtectionPolicy getProtectionPolicy() {
            return ProtectionPolicy.OFF;
        }

        @Override
        public void setProtectionPolicy(final ProtectionPolicy policy) {
        }

    };

    public boolean isEnabled();

    public void setEnabled(boolean enabled);

    /**
     * Older form of protection control: true corresponds to BLOCK and false to MONITOR in
     * ObsoleteRule.
     */
    @Deprecated
    public void setBlocking(boolean blocking);

    @Deprecated
    public boolean isBlocking();

    public DetectionPolicy getDetectionPolicy();

    public void setDetectionPolicy(DetectionPolicy policy);

    public ProtectionPolicy getProtectionPolicy();

    public void setProtectionPolicy(ProtectionPolicy policy);
}
