/*
 * Reads and writes string session values keyed by a Session.SessionAttribute.
 */
package org.velriren.ee.commons.analyzers;

public interface SessionContainer {

    void setSessionAttribute(Session.SessionAttribute sessionAttribute, String value);

    String getSessionAttribute(Session.SessionAttribute sessionAttribute);
}
