package org.velriren.ee.commons.app.services;

import org.velriren.ee.commons.config.HdivConfigReader;

/**
 * The service that reads and sends applications' configuration through the console.
 */
public interface HdivConfigFacade extends HdivConfigReader {
}
