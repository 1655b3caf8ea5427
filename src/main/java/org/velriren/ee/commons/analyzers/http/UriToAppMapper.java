package org.velriren.ee.commons.analyzers.http;

import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.services.AppResolvedInfo;

interface UriToAppMapper {

    /**
     * Gets the Application that is associated to the given uri.
     *
     * @param request the request
     * @return the application or NULL if there is none
     */
    public Application get(HttpRequest request);

    void destroyAll();

    /**
     * Must run before get or destroyAll, because implementations take their application info and
     * resolved path from it.
     */
    void init(AppResolvedInfo appName, String resolvedPath);

    String getToolbarURI(HttpRequest request);

}
