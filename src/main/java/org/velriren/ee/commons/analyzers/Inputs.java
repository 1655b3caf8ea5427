/*
 * Keeps one shared, process-wide table from input origin to detection status, and answers whether
 * an origin should be instrumented or tainted. Statuses arrive through addInputs or are created
 * lazily by get, which both query methods go through.
 */
package org.velriren.ee.commons.analyzers;

import java.util.EnumMap;
import java.util.Map;

import org.velriren.ee.commons.app.model.VulnerabilityOriginType;

public class Inputs {

    /**
     * get locks on this map itself when it inserts a lazily created status.
     */
    private static Map<VulnerabilityOriginType, InputStatus> cfg = new EnumMap<VulnerabilityOriginType, InputStatus>(
            VulnerabilityOriginType.class);

    /**
     * Returned for unsupported origins. Its getters are fixed, so a policy set on it never changes
     * what it reports.
     */
    private static final InputStatus INACTIVE = new InputStatusImpl() {
        @Override
        public boolean isAnyDetectionActive() {
            return false;
        }

        @Override
        public DetectionPolicy getAppDetectionPolicy() {
            return DetectionPolicy.OFF;
        }
    };

    private Inputs() {

    }

    public static Map<VulnerabilityOriginType, InputStatus> getInputs() {
        // Returns the live map rather than a copy, so changes made through it are seen by get.
        return cfg;
    }

    /**
     * Copies only entries whose origin is supported and replaces any status already stored for
     * that origin. Unsupported entries are dropped.
     */
    public static void addInputs(final Map<VulnerabilityOriginType, InputStatus> inputs) {
        for (Map.Entry<VulnerabilityOriginType, InputStatus> entry : inputs.entrySet()) {
            if (entry.getKey().supported()) {
                cfg.put(entry.getKey(), entry.getValue());
            }
        }

    }

    public static boolean shouldInstrument(final VulnerabilityOriginType origin) {
        return get(origin).isAnyDetectionActive();
    }

    public static boolean shouldTaint(final VulnerabilityOriginType origin) {
        // True only when the policy is exactly ON. OFF or any other value means no tainting.
        return get(origin).getAppDetectionPolicy() == DetectionPolicy.ON;
    }

    public static InputStatus get(final VulnerabilityOriginType origin) {
        InputStatus status = cfg.get(origin);
        if (status != null) {
            return status;
        }
        // Unconfigured origins default by support: supported ones get their own status, on at
        // first, kept so a later setAppDetectionPolicy is seen; others are neither instrumented
        // nor tainted.
        if (!origin.supported()) {
            return INACTIVE;
        }
        synchronized (cfg) {
            // Read again under the lock so that two threads racing on the same origin end up
            // sharing one status.
            status = cfg.get(origin);
            if (status == null) {
                status = new InputStatusImpl();
                cfg.put(origin, status);
            }
        }
        return status;
    }

}
