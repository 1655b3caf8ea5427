/*
 * Maps a deployed application's context path, and optionally its deployment folder, to a name or
 * to fuller resolved info.
 */
package org.velriren.ee.commons.app.services;

/**
 * Names an application from its context path and the folder it was deployed from.
 */
public interface AppNameResolver {

    @Deprecated
    String resolveName(String contextPath);

    AppResolvedInfo resolveApp(String contextPath, String resolvedPath);
}
