/*
 * Base for parameter discoverers that gives subclasses a static error helper logging through a
 * logger named after the ParamDiscoverer interface.
 */
package org.velriren.ee.commons.discovery.api.impl;

import org.velriren.ee.commons.discovery.api.ParamDiscoverer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractParamDiscoverer implements ParamDiscoverer {
    private static final Logger logger = LoggerFactory.getLogger(ParamDiscoverer.class);

    protected static void error(String message, Throwable e) {
        logger.error(message, e);
    }
}
