/*
 * Ties each protection type to a category label. Both whitelist kinds share "whitelist", so
 * grouping by category cannot tell them apart.
 */
package org.velriren.services;

/**
 * How a value is protected: checked against a blacklist (the value is free, so it is editable),
 * limited to known values, limited to values seen at run time, or bound to an entity.
 */
public enum ProtectionType {
    BLACKLIST("editable"), WHITELIST("whitelist"), REAL_TIME_WHITELIST("whitelist"), ENTITY("entity");

    private final String category;

    ProtectionType(String category) {
        this.category = category;
    }

    public boolean isEditable() {
        // Only BLACKLIST is editable, because its value is not limited to known values.
        return this == BLACKLIST;
    }

    public String getCategory() {
        return category;
    }
}
