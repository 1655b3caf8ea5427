/*
 * HTML input field types whose toString gives the value of the type attribute.
 */
package org.velriren.services;

/**
 * HTML input field types. FROM_JAVA means the type follows from the Java type.
 */
public enum Type {
    FROM_JAVA, TEXT, HIDDEN, PASSWORD, NUMBER, RANGE, CHECKBOX, RADIO, SELECT, EMAIL, URL, TEL, DATE, DATETIME_LOCAL, TIME, COLOR, TEXTAREA;

    /**
     * The HTML name, for example "datetime-local".
     */
    @Override
    public String toString() {
        // Lowercases the name and swaps underscores for hyphens, so DATETIME_LOCAL becomes
        // "datetime-local" and FROM_JAVA becomes "from-java".
        return name().toLowerCase().replace('_', '-');
    }
}
