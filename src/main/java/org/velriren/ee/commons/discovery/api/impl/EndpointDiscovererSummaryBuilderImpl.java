/*
 * Collects one HandlerSummary per HandlerPattern in a map and exposes it through summary views
 * produced by build. getRM lazily creates the request matcher by handing this builder to the
 * endpoint discoverer, then runs a hook once. discoverAll forces that step before filling a
 * DashboardInfo from every stored summary. Each view made by build reads and writes the same map,
 * so summaries created through one are visible to all.
 */
package org.velriren.ee.commons.discovery.api.impl;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import org.velriren.ee.commons.discovery.HandlerMethod;
import org.velriren.ee.commons.discovery.HandlerPattern;
import org.velriren.ee.commons.discovery.api.EndpointDiscoverer;
import org.velriren.ee.commons.discovery.api.HTTPMethodDiscoverer;
import org.velriren.ee.commons.discovery.api.RequestEndpointDiscoverer;
import org.velriren.ee.commons.discovery.api.model.EndpointDiscovererSummary;
import org.velriren.ee.commons.discovery.api.model.EndpointDiscovererSummaryBuilder;
import org.velriren.ee.commons.discovery.api.model.HandlerSummary;
import org.velriren.ee.commons.discovery.dashboard.model.DashboardInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EndpointDiscovererSummaryBuilderImpl implements EndpointDiscovererSummaryBuilder {
    final static Logger logger = LoggerFactory.getLogger(EndpointDiscovererSummaryBuilder.class);

    /**
     * Keyed by HandlerPattern, so its equals and hashCode decide when two patterns share a
     * summary.
     */
    protected Map<HandlerPattern, HandlerSummary> handlerSummary = new HashMap<>();

    final HTTPMethodDiscoverer methodDiscoverer;

    private final EndpointDiscoverer epDiscoverer;
    
    private RequestEndpointDiscoverer rmDiscoverer;

    
    public EndpointDiscovererSummaryBuilderImpl(EndpointDiscoverer endpointDiscoverer, HTTPMethodDiscoverer methodDiscoverer) {
        this.epDiscoverer = endpointDiscoverer;
        this.methodDiscoverer = methodDiscoverer;
    }

    public RequestEndpointDiscoverer getRM() {
        if (rmDiscoverer == null) {
            // Built at most once per builder, and the discoverer receives this builder as its
            // argument. The hook runs only after that first creation.
            rmDiscoverer = epDiscoverer.discover(this);
            
            onRequestEndpointDiscovererCreated();
        }
        return rmDiscoverer;
    }
    
    protected void onRequestEndpointDiscovererCreated() {
        // nothing
    }


    protected Collection<HandlerSummary> getSummaries() {
        return handlerSummary.values();
    }

    @Override
    public EndpointDiscovererSummary build(EndpointDiscoverer discoverer) {
        return new EndpointDiscovererSummary() {
            @Override
            public HandlerSummary getSummary(HandlerPattern pattern) {
                HandlerSummary summary = handlerSummary.get(pattern);
                if (summary == null) {
                    // Created the first time a pattern is requested, with the HTTP methods
                    // reported for its Java method, then cached, so later calls return the same
                    // instance.
                    summary = new HandlerSummary(pattern, methodDiscoverer.getMethods(pattern.getMethod()));
                    logger.info("New handler summary created:" + pattern);
                    handlerSummary.put(pattern, summary);
                }
                return summary;
            }

            @Override
            public List<HandlerSummary> getSummaries() {
                // Keeps only summaries whose pattern's discoverer is the very instance passed to
                // build, compared by identity.
                return StreamSupport.stream(EndpointDiscovererSummaryBuilderImpl.this.getSummaries())
                        .filter(s -> s.getHandlerPattern().discoverer == discoverer)
                        .collect(Collectors.toList());
            }

            @Override
            public void finalSetup() {
                EndpointDiscovererSummaryBuilderImpl.this.finalSetup();
            }

            @Override
            public boolean hasSummary(HandlerPattern handlerPattern) {
                // Unlike getSummaries, this checks the whole map regardless of discoverer, and
                // never creates an entry.
                return handlerSummary.containsKey(handlerPattern);
            }

            @Override
            public HandlerSummary getSummary(HandlerMethod method) {
                // Linear scan. If several patterns share a handler method, which one is returned
                // depends on HashMap iteration order. Null when none matches.
                return StreamSupport.stream(EndpointDiscovererSummaryBuilderImpl.this.getSummaries())
                        .filter(s -> s.handlerPattern.getHandlerMethod().equals(method))
                        .findFirst().orElse(null);
            }
        };
    }

    protected void finalSetup() {
        // default no-op
    }

    public DashboardInfo discoverAll() {
        return discoverAll(new DashboardInfo());
    }

    public <T extends DashboardInfo> T discoverAll(T info) {
        // create the request endpoint discoverer
        getRM();
        return fillDashboardInfo(info);
    }

    private <T extends DashboardInfo> T fillDashboardInfo(T info) {
        // Fills from all summaries, not filtered by discoverer.
        info.fillData(getSummaries());
        return info;
    }
}
