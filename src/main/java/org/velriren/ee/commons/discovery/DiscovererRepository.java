/*
 * Keeps the mapping, parameter and HTTP-method discoverers, plus an endpoint discoverer added
 * later, and publishes itself for Discoverers.get. setEndpoint passes the three held discoverers
 * to an AbstractEndpointDiscoverer, so that discoverer shares this repository's cached mapping
 * discoverer.
 */
package org.velriren.ee.commons.discovery;

import org.velriren.ee.commons.discovery.api.EndpointDiscoverer;
import org.velriren.ee.commons.discovery.api.HTTPMethodDiscoverer;
import org.velriren.ee.commons.discovery.api.MappingDiscoverer;
import org.velriren.ee.commons.discovery.api.ParamDiscoverer;
import org.velriren.ee.commons.discovery.api.impl.AbstractEndpointDiscoverer;
import org.velriren.ee.commons.discovery.api.impl.CachedMappingDiscoverer;

public class DiscovererRepository {

	private final MappingDiscoverer mapping;
	private final ParamDiscoverer params;
	private final HTTPMethodDiscoverer method;
	private EndpointDiscoverer endpoint;

	public DiscovererRepository(MappingDiscoverer mapping, ParamDiscoverer params, HTTPMethodDiscoverer method) {
		// The given mapping discoverer is wrapped, so forMapping returns the
		// CachedMappingDiscoverer, not the argument.
		this.mapping = new CachedMappingDiscoverer(mapping);
		this.params = params;
		this.method = method;
	}

	public static DiscovererRepository newInstance(MappingDiscoverer mapping, ParamDiscoverer params,
			HTTPMethodDiscoverer method) {
		DiscovererRepository repo = new DiscovererRepository(mapping, params, method);
		// Only newInstance registers; each call replaces the repository that Discoverers.get
		// returns, while the plain constructor registers nothing.
		Discoverers.repository = () -> repo;
		return repo;
	}

	public MappingDiscoverer forMapping() {
		return mapping;
	}

	public ParamDiscoverer forParams() {
		return params;
	}

	public HTTPMethodDiscoverer forHTTPMethod() {
		return method;
	}

	public EndpointDiscoverer forEndpoints() {
		// Returns null until setEndpoint is called.
		return endpoint;
	}

	public void setEndpoint(EndpointDiscoverer endpoint) {
		this.endpoint = endpoint;

		if (endpoint instanceof AbstractEndpointDiscoverer) {
			((AbstractEndpointDiscoverer) endpoint).setDiscoverers(forMapping(), forParams(), forHTTPMethod());
		}
	}

}
