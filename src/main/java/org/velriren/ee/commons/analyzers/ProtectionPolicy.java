/*
 * Protection levels. Every level except OFF counts as active, and both BLOCK and CAPTCHA count as
 * blocking.
 */
package org.velriren.ee.commons.analyzers;

public enum ProtectionPolicy {
    OFF,
    MONITOR,
    BLOCK,
    CAPTCHA;

    public boolean isActive() {
        return this != OFF;
    }

    public boolean isBlock() {
        return this == BLOCK || this == CAPTCHA;
    }

    public ProtectionPolicy max(final ProtectionPolicy policy) {
        // Returns the argument when this is BLOCK or the argument is OFF, and otherwise returns
        // this. For example, MONITOR.max(BLOCK) gives MONITOR.
        if (this == BLOCK || policy == OFF) {
            return policy;
        }
        return this;
    }
}
