/*
 * Holds a name and a type class, both given at construction, and a warning that starts null. The
 * type getters return "" instead of failing when the class is null.
 */
package org.velriren.ee.commons.discovery.api.model;

import org.velriren.ee.commons.discovery.dashboard.model.Warning;

/**
 * A named, typed value with an optional warning.
 */
public class VarInfo {

    protected String name;

    protected final Class<?> typeClass;

    /**
     * There is no setter here, so this stays null unless a subclass or same-package code assigns
     * it.
     */
    protected Warning warning;

    public VarInfo(String name, Class<?> typeClass) {
        this.name = name;
        this.typeClass = typeClass;
    }

    public String getName() {
        return name;
    }

    public Class<?> getTypeClass() {
        return typeClass;
    }

    /**
     * Gives the fully qualified name, e.g. "java.lang.String", where getType gives "String".
     */
    public String getTypeClassName() {
        return typeClass != null ? typeClass.getName() : "";
    }

    /**
     * The simple type name, "" when unknown.
     */
    public String getType() {
        return typeClass != null ? typeClass.getSimpleName() : "";
    }

    public Warning getWarning() {
        return warning;
    }
}
