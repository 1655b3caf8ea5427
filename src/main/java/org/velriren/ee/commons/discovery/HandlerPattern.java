/*
 * Pairs a handler method and its pattern with an endpoint discoverer, kept in a public final
 * field.
 */
package org.velriren.ee.commons.discovery;

import org.velriren.ee.commons.discovery.api.EndpointDiscoverer;

public class HandlerPattern extends UnboundHandlerPattern {

	public final EndpointDiscoverer discoverer;

	public HandlerPattern(HandlerMethod method, String pattern, EndpointDiscoverer discoverer) {
		super(method, pattern);
		this.discoverer = discoverer;
	}

}
