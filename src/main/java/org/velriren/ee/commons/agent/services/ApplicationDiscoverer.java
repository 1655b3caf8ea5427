/*
 * Declares per-application discovery: findAll builds a DashboardInfo for an app, and onRequest
 * takes one HTTP request and returns a boolean.
 */
package org.velriren.ee.commons.agent.services;

import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.discovery.dashboard.model.DashboardInfo;

public interface ApplicationDiscoverer {

    DashboardInfo findAll(Application app);

    boolean onRequest(HttpRequest request, Application app);
}
