/*
 * Selects one of three modes from configuration, and each feature flag takes its default from the
 * mode. Every flag can be overridden with a system property named "hdiv.workingMode." followed by
 * the flag's name. Boolean overrides are parsed by Boolean.parseBoolean, and the integer override
 * by Integer.parseInt.
 */
package org.velriren.ee.commons.app;

import org.velriren.ee.commons.config.ConfigProperty;

public enum WorkingMode {
    FULL_DETECTION, NORMAL, PRODUCTION;

    /**
     * Enum.valueOf rejects any configured value that is not exactly one of the three constant
     * names.
     */
    public static WorkingMode valueOf() {
        return valueOf(ConfigProperty.HDIV_WORKING_MODE.getValue());
    }

    public boolean sqlQueryCache() {
        return getBoolean("sqlQueryCache", this == PRODUCTION);
    }

    public boolean includeDisabledAnalyzers() {
        return getBoolean("includeDisabledAnalyzers", this == FULL_DETECTION);
    }

    public boolean reportAttackPayloads() {
        return getBoolean("reportAttackPayloads", this != PRODUCTION);
    }

    public boolean healthReportsEnabled() {
        return getBoolean("healthReports", this != PRODUCTION);
    }

    public boolean filterRepeatedVulnerabilities() {
        return getBoolean("filterRepeatedVulnerabilities", this == PRODUCTION);
    }

    public boolean filterRepeatedAttacks() {
        return getBoolean("filterRepeatedAttacks", this != FULL_DETECTION);
    }

    public boolean filterRequests() {
        return getBoolean("filterRequests", this == PRODUCTION);
    }

    public boolean duplicateXSSEscaping() {
        return getBoolean("duplicateXSSEscaping", this != PRODUCTION);
    }

    /**
     * Defaults are 1 row in PRODUCTION, 10 in NORMAL and Integer.MAX_VALUE in FULL_DETECTION. For
     * example, -Dhdiv.workingMode.maxDBRowsTainted=50 gives 50 in any mode.
     */
    public int getMaxResultSetRows() {
        switch (this) {
        case PRODUCTION:
            return getInt("maxDBRowsTainted", 1);
        case FULL_DETECTION:
            return getInt("maxDBRowsTainted", Integer.MAX_VALUE);
        default:
            return getInt("maxDBRowsTainted", 10);
        }
    }

    /**
     * Any override other than "true", ignoring case, yields false, including typos such as "yes".
     */
    private boolean getBoolean(final String propertyName, final boolean defaultValue) {
        return Boolean.parseBoolean(getString(propertyName, defaultValue));
    }

    private int getInt(final String propertyName, final int defaultValue) {
        // A non-numeric override throws NumberFormatException.
        return Integer.parseInt(getString(propertyName, defaultValue));
    }

    private String getString(final String propertyName, final Object defaultValue) {
        // The default is turned into its string form so that a missing property parses back to the
        // mode's default value.
        return System.getProperty("hdiv.workingMode." + propertyName, String.valueOf(defaultValue));
    }
}
