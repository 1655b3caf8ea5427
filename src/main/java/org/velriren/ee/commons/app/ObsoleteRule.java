/*
 * Adapts a Rule to AbstractRule, supporting both the policy-based API and the older enabled and
 * blocking flags. The constructor probes getProtectionPolicy once. If that call throws anything,
 * the rule is marked old, and every later policy call is translated to the boolean flags.
 */
package org.velriren.ee.commons.app;

import org.velriren.ee.commons.analyzers.DetectionPolicy;
import org.velriren.ee.commons.analyzers.ProtectionPolicy;

/**
 * Rule wrapper for compatibility with older rule implementations.
 */
public class ObsoleteRule extends AbstractRule {

    Rule old;
    boolean isOld;

    public ObsoleteRule(final Rule old) {
        this.old = old;
        try {
            // Catches Throwable, so linkage errors from implementations lacking the method also
            // mark the rule as old.
            old.getProtectionPolicy();
        } catch (final Throwable e) {
            isOld = true;
        }
    }

    @Override
    public DetectionPolicy getDetectionPolicy() {
        if (isOld) {
            // An old rule can only be ON or OFF for detection, driven by isEnabled.
            return old.isEnabled() ? DetectionPolicy.ON : DetectionPolicy.OFF;
        }
        return old.getDetectionPolicy();
    }

    @Override
    public void setDetectionPolicy(final DetectionPolicy policy) {
        if (isOld) {
            old.setEnabled(policy == DetectionPolicy.ON);
        } else {
            old.setDetectionPolicy(policy);
        }
    }

    @Override
    public ProtectionPolicy getProtectionPolicy() {
        if (isOld) {
            // An old rule can only be BLOCK or MONITOR for protection.
            return old.isBlocking() ? ProtectionPolicy.BLOCK : ProtectionPolicy.MONITOR;
        }
        return old.getProtectionPolicy();
    }

    @Override
    public void setProtectionPolicy(final ProtectionPolicy policy) {
        if (isOld) {
            switch (policy) {
                case BLOCK:
                    old.setBlocking(true);
                    break;
                case MONITOR:
                    old.setBlocking(false);
                    break;
                // Old rules have no OFF state, so OFF is reported on stderr and treated like
                // MONITOR.
                case OFF:
                    System.err.println("Old rule cannot be set to OFF");
                    old.setBlocking(false);
                default:
                    break;
            }
        } else {
            old.setProtectionPolicy(policy);
        }
    }

}
