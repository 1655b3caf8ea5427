/*
 * Holds one input that an attack came from: its origin type, parameter name and original value,
 * with the value shortened by AttackLog.reduce when the object is built. equals and hashCode cover
 * all three fields with null-safe checks, and AttackLog's own equality compares lists of these.
 */
package org.velriren.ee.commons.app.model;

public class AttackLogSource {

    private final VulnerabilityOriginType paramType;
    private final String paramName;
    private final String originalParamValue;

    public AttackLogSource(VulnerabilityOriginType paramType, String paramName, String originalParamValue) {
        this.paramType = paramType;
        this.paramName = paramName;
        // Values of 10,000 or more characters are stored as 9,997 characters plus "...", so
        // equality compares the shortened form.
        this.originalParamValue = AttackLog.reduce(originalParamValue);
    }

    public VulnerabilityOriginType getParamType() {
        return paramType;
    }

    public String getParamName() {
        return paramName;
    }

    public String getOriginalParamValue() {
        return originalParamValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        AttackLogSource that = (AttackLogSource) o;

        // Each field matches when both are null or both are equal.
        if (paramType != null ? !paramType.equals(that.paramType) : that.paramType != null) {
            return false;
        }
        if (paramName != null ? !paramName.equals(that.paramName) : that.paramName != null) {
            return false;
        }
        return originalParamValue != null ? originalParamValue.equals(that.originalParamValue) :
            that.originalParamValue == null;
    }

    @Override
    public int hashCode() {
        int result = paramType != null ? paramType.hashCode() : 0;
        result = 31 * result + (paramName != null ? paramName.hashCode() : 0);
        result = 31 * result + (originalParamValue != null ? originalParamValue.hashCode() : 0);
        return result;
    }
}
