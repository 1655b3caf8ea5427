/*
 * Fixes type, value and url at construction and leaves confidence, description and notes to
 * setters, so those three stay null until set; toString prints all six.
 */
package org.velriren.ee.commons.threat;

/**
 * An identifier of a library, such as its Maven coordinates.
 */
public class Identifier {

    private final String type;

    private final String value;

    private final String url;

    /**
     * Unlike the three constructor fields this one is mutable, so an identifier's confidence can
     * be set or changed after it is created.
     */
    private Confidence confidence;

    private String description;

    private String notes;

    /**
     * No argument is checked, so any of the three may be null.
     */
    public Identifier(String type, String value, String url) {
        this.type = type;
        this.value = value;
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public String getUrl() {
        return url;
    }

    public Confidence getConfidence() {
        return confidence;
    }

    public void setConfidence(Confidence confidence) {
        this.confidence = confidence;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    @Override
    public String toString() {
        return "Identifier [type=" + type + ", value=" + value + ", url=" + url + ", confidence=" + confidence + ", description=" + description
                + ", notes=" + notes + "]";
    }
}
