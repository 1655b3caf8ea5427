package org.velriren.ee.commons.discovery.api;

import org.velriren.ee.commons.discovery.api.model.EndpointDiscovererSummaryBuilder;

/**
 * Scans the application and configures a
 * {@link RequestEndpointDiscoverer} with the detailed
 * mappings for later use
 *
 */
public interface EndpointDiscoverer {

    /**
     * Do the application endpoint discovery based on the EndpointDiscovererSummaryBuilder
     * @param builder the builder
     */
    RequestEndpointDiscoverer discover(EndpointDiscovererSummaryBuilder builder);

}
