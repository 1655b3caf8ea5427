/*
 * Chooses how a nested entity is checked; TrustAssertion defaults to ENTITY.
 */
package org.velriren.services;

/**
 * Whether a sub-entity is validated as a whole entity or field by field.
 */
public enum SubEntityValidationType {
    FIELD, ENTITY
}
