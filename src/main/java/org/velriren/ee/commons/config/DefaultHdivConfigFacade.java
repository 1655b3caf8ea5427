/*
 * Gives the HTTP reader of remote configuration the HdivConfigFacade type, passing the console URL
 * straight to HttpHdivConfigReader.
 */
package org.velriren.ee.commons.config;

import org.velriren.ee.commons.app.services.HdivConfigFacade;

/**
 * The configuration facade registered by FacadeFactory: the console over HTTP.
 */
public class DefaultHdivConfigFacade extends HttpHdivConfigReader implements HdivConfigFacade {

    public DefaultHdivConfigFacade(String url) {
        super(url);
    }
}
