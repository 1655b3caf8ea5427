package org.velriren.ee.commons.discovery.api;

import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.discovery.api.impl.ClassLoaderInfo;
import org.velriren.ee.commons.discovery.api.model.HandlerSummary;
import org.velriren.ee.commons.discovery.dashboard.model.DashboardInfo;

/**
 * Main HDIV API
 */
public interface ApplicationHandler {

    /**
     * Retrieves the underlying classloader manager
     * @return the org.velriren.ee.commons.discovery.api.impl.ClassLoaderInfo
     */
    ClassLoaderInfo getLoaderInfo();

    /**
     * Return the detailed mappings Map
     * @return the Map
     */
    DashboardInfo getFullDetail();

    /**
     * Returns the HandlerSummary for the request URI
     * and its HTTP method
     * @param req the web HTTP request wrapper
     * @return the HandlerSummary
     */
    HandlerSummary find(HttpRequest req);
}
