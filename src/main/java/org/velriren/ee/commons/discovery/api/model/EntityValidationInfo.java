/*
 * Immutable pair of the entity class that ids are checked against and whether one id or many are
 * expected; the plain id and the origin mask are always null here.
 */
package org.velriren.ee.commons.discovery.api.model;

/**
 * What a value must be validated against: the entity class, and whether the value is a single id
 * rather than an array or collection of ids.
 */
public class EntityValidationInfo {

    private final Class<?> idFor;

    private final boolean singleValueType;

    /**
     * Both values are fixed here, since the class has no setters.
     */
    public EntityValidationInfo(Class<?> idFor, boolean singleValueType) {
        this.idFor = idFor;
        this.singleValueType = singleValueType;
    }

    public Class<?> getIdFor() {
        return idFor;
    }

    /**
     * Null: the entity is named by its class.
     */
    public String getPlainIdFor() {
        return null;
    }

    /**
     * Null: no origin constraint.
     */
    public String getOriginMask() {
        return null;
    }

    public boolean isSingleValueType() {
        return singleValueType;
    }
}
