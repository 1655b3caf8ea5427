/*
 * Reports when the remote analyzer configuration was last received, as a Date.
 */
package org.velriren.ee.commons.app.services;

import java.util.Date;

/**
 * Remote analyzer configuration; tells when it was last received.
 */
public interface AnalyzersConfigFacade {

    Date getLastConfigDate();
}
