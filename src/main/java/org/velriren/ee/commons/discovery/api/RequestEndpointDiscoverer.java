package org.velriren.ee.commons.discovery.api;

import org.velriren.ee.commons.app.model.HttpRequestWrapper;
import org.velriren.ee.commons.discovery.api.model.EndpointInfo;

/**
 * Main interface for finding request models
 */
public interface RequestEndpointDiscoverer {

    /**
     * Locate the handler summary and fill path variables for the request
     * @param requestWrapper the request wrapper
     * @param arg the base api path
     * @return the handler info
     */
    EndpointInfo find(HttpRequestWrapper requestWrapper, String arg);
}
