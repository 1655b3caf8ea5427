/*
 * Answers per-request lookups for one application. find resolves the request to an endpoint
 * through the discoverer supplier, then maps that endpoint's handler to a HandlerSummary held in
 * the shared summary object. getFullDetail returns whatever the dashboard supplier yields, and the
 * class loader information is only stored and returned. Both suppliers are invoked on every call
 * rather than cached here.
 */
package org.velriren.ee.commons.discovery.api.impl;

import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.app.model.HttpRequestWrapper;
import org.velriren.ee.commons.discovery.api.ApplicationHandler;
import org.velriren.ee.commons.discovery.api.RequestEndpointDiscoverer;
import org.velriren.ee.commons.discovery.api.model.EndpointDiscovererSummary;
import org.velriren.ee.commons.discovery.api.model.EndpointInfo;
import org.velriren.ee.commons.discovery.api.model.HandlerSummary;
import org.velriren.ee.commons.discovery.dashboard.model.DashboardInfo;
import org.velriren.ee.commons.function.Supplier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationHandlerImpl<T extends EndpointDiscovererSummary> implements ApplicationHandler {
    final Supplier<RequestEndpointDiscoverer> requestDiscoverer;
    final Supplier<DashboardInfo> dashboardRetriever;

    protected final T summary;

    private final ClassLoaderInfo loaderInfo;

    private final static Logger logger = LoggerFactory.getLogger(ApplicationHandler.class);

    public ApplicationHandlerImpl(ClassLoaderInfo info, Supplier<RequestEndpointDiscoverer> requestDiscoverer, Supplier<DashboardInfo> dashboardRetriever, T summary) {
        this.loaderInfo = info;
        this.requestDiscoverer = requestDiscoverer;
        this.dashboardRetriever = dashboardRetriever;
        this.summary = summary;
    }

    @Override
    public DashboardInfo getFullDetail() {
        return dashboardRetriever.get();
    }

    @Override
    public HandlerSummary find(HttpRequest request) {
        // The request must be an HttpRequestWrapper or the cast throws. The path matched is the
        // URI with the context path removed.
        EndpointInfo endpointInfo = requestDiscoverer.get().find((HttpRequestWrapper) request, request.getUriWithoutContextPath());
        logger.debug("Found endpoint: {}", endpointInfo);
        if (endpointInfo != null) {
            // Checking first matters because, in the builder's summary, getSummary(pattern)
            // creates and stores a new entry when none exists. A miss falls back to matching the
            // handler method, which may return null.
            if (summary.hasSummary(endpointInfo.getHandler())) {
                return summary.getSummary(endpointInfo.getHandler());
            }
            else {
                // try by method
                return summary.getSummary(endpointInfo.getHandler().getHandlerMethod());
            }
        }
        return null;
    }

    @Override
    public ClassLoaderInfo getLoaderInfo() {
        return loaderInfo;
    }
}
