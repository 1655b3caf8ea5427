/*
 * Serializable record of how the inputs of one request were validated, for one input source given
 * by InfoType. Fields are kept in a LinkedHashMap, so they are listed in the order they were
 * added. A second entry for the same path replaces the first and keeps its place. ValidationType
 * pairs each level with the label and color used to show it.
 */
package org.velriren.ee.commons.app.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Validation of the inputs of one request: the fields found, keyed by their JSON path (for
 * example "a.b" or "items[*].x"), and the body they were read from.
 */
public class ValidationInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Where the inputs come from. The lower case name names the devtool template block.
     */
    public enum InfoType {
        PARAMS, PATH_VARIABLES
    }

    /**
     * How far an input is validated.
     */
    public enum ValidationType {
        /**
         * Declared from least to most validated: NONE, PARTIAL, FULL.
         */
        NONE("None", "red"), PARTIAL("Partial", "orange"), FULL("Full", "green");

        private final String displayName;

        private final String color;

        ValidationType(String displayName, String color) {
            this.displayName = displayName;
            this.color = color;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getColor() {
            return color;
        }
    }

    /**
     * The validation of one field.
     */
    public static class FieldDetails implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String fieldName;

        /**
         * An array, so a field with several values keeps them all; the array is kept as given, not
         * copied.
         */
        private final String[] value;

        /**
         * Whether the field passed its checks; it is set independently of validationType by
         * whoever builds the details.
         */
        private final boolean ok;

        private final boolean required;

        private final ValidationType validationType;

        private final String values;

        public FieldDetails(String fieldName, String[] value, boolean ok, boolean required,
                ValidationType validationType, String values) {
            this.fieldName = fieldName;
            this.value = value;
            this.ok = ok;
            this.required = required;
            this.validationType = validationType;
            this.values = values;
        }

        public String getFieldName() {
            return fieldName;
        }

        public String[] getValue() {
            return value;
        }

        public boolean isOk() {
            return ok;
        }

        public boolean isRequired() {
            return required;
        }

        public ValidationType getValidationType() {
            return validationType;
        }

        /**
         * @return the accepted values, or null
         */
        public String getValues() {
            return values;
        }
    }

    private final InfoType type;

    /**
     * getDetails returns this live map, and fields are added through it.
     */
    private final Map<String, FieldDetails> details = new LinkedHashMap<String, FieldDetails>();

    /**
     * The only mutable field; it stays null until setBody is called.
     */
    private String body;

    public ValidationInfo(InfoType type) {
        this.type = type;
    }

    public InfoType getType() {
        return type;
    }

    public Map<String, FieldDetails> getDetails() {
        return details;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
