/*
 * Read-only view of a filter's per-request state: the application, request, response and devtool
 * data.
 */
package org.velriren.ee.commons.analyzers.http;

import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.analyzers.HttpResponse;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.model.DevtoolData;

public interface CommonFilterContext {

    Application getApplication();

    HttpRequest getRequest();

    HttpResponse getResponse();

    DevtoolData getDevtoolData();

}
