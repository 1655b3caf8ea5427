/*
 * Holds one finding as four mutable fields with no checks: each starts null until its setter runs,
 * and toString prints all four, a missing one as "null".
 */
package org.velriren.ee.commons.threat;

/**
 * One piece of evidence about a library: where it was read, what it says and how sure it is.
 */
public class Evidence {

    /**
     * name, source and value are free text; nothing here ties them to each other or to the
     * confidence level.
     */
    private String name;

    private String source;

    private String value;

    private Confidence confidence;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Confidence getConfidence() {
        return confidence;
    }

    public void setConfidence(Confidence confidence) {
        this.confidence = confidence;
    }

    @Override
    public String toString() {
        return "Evidence [name=" + name + ", source=" + source + ", value=" + value + ", confidence=" + confidence + "]";
    }
}
