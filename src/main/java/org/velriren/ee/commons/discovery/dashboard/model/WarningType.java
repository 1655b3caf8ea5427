/*
 * Declares six warning kinds as plain constants with no extra data.
 */
package org.velriren.ee.commons.discovery.dashboard.model;

public enum WarningType {

    UNIDENTIFIED_ID, SUBENTITY_VALIDATION_TYPE, IMPLEMENT_SECURE_ID, NAME_ENTITY, JAXRS_RESPONSE, JPA_COMPOSITE_KEY;

}
