/*
 * Declares a factory that builds an EndpointDiscovererSummary from an EndpointDiscoverer.
 */
package org.velriren.ee.commons.discovery.api.model;

import org.velriren.ee.commons.discovery.api.EndpointDiscoverer;

public interface EndpointDiscovererSummaryBuilder {

	public abstract EndpointDiscovererSummary build(EndpointDiscoverer discoverer);

}
