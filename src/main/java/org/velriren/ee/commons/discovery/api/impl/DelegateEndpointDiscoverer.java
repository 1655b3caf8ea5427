/*
 * Combines several endpoint discoverers into one. discover builds each delegate's request matcher
 * against the same summary builder, and the returned matcher tries them in list order.
 * setDiscoverers pushes one set of mapping, parameter and HTTP method discoverers to every
 * delegate.
 */
package org.velriren.ee.commons.discovery.api.impl;

import java.util.ArrayList;
import java.util.List;

import org.velriren.ee.commons.app.ServiceLocator;
import org.velriren.ee.commons.discovery.api.EndpointDiscoverer;
import org.velriren.ee.commons.discovery.api.HTTPMethodDiscoverer;
import org.velriren.ee.commons.discovery.api.MappingDiscoverer;
import org.velriren.ee.commons.discovery.api.ParamDiscoverer;
import org.velriren.ee.commons.discovery.api.RequestEndpointDiscoverer;
import org.velriren.ee.commons.discovery.api.model.EndpointDiscovererSummaryBuilder;
import org.velriren.ee.commons.discovery.api.model.EndpointInfo;

public class DelegateEndpointDiscoverer extends AbstractEndpointDiscoverer {
    List<EndpointDiscoverer> discoverers = new ArrayList<>();

    public DelegateEndpointDiscoverer(ServiceLocator registry, List<EndpointDiscoverer> discoverers) {
        super(registry);
        // The passed list is kept as is, replacing the empty default, and getDiscoverers exposes
        // it. Later changes to it reach setDiscoverers but not matchers already built.
        this.discoverers = discoverers;
    }

    @Override
    public RequestEndpointDiscoverer discover(EndpointDiscovererSummaryBuilder builder) {
        List<RequestEndpointDiscoverer> rdiscoverers = new ArrayList<>();

        for (EndpointDiscoverer endpointDiscoverer : discoverers) {
            // Delegates are discovered eagerly, once per discover call, in list order.
            rdiscoverers.add(endpointDiscoverer.discover(builder));
        }

        // the first delegate that resolves the request wins
        return (request, path) -> {
            for (RequestEndpointDiscoverer endpointDiscoverer : rdiscoverers) {
                EndpointInfo info = endpointDiscoverer.find(request, path);
                if (info != null) {
                    return info;
                }
            }
            return null;
        };
    }

    @Override
    public void setDiscoverers(MappingDiscoverer mDiscoverer, ParamDiscoverer discoverer, HTTPMethodDiscoverer methodDiscoverer) {
        // Each delegate must be an AbstractEndpointDiscoverer, or the cast throws
        // ClassCastException.
        for (EndpointDiscoverer endpointDiscoverer : discoverers) {
            ((AbstractEndpointDiscoverer) endpointDiscoverer).setDiscoverers(mDiscoverer, discoverer, methodDiscoverer);
        }
    }

    public List<EndpointDiscoverer> getDiscoverers() {
        return discoverers;
    }
}
