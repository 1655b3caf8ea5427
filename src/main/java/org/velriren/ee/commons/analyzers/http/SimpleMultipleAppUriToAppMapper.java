/*
 * Maps each request to an application named by the first segment of its URI, for a filter that
 * serves several applications at once. init must run before get, because get copies the artifact
 * and context path stored by init onto each application it creates. A regex read from a system
 * property can restrict which names are accepted. Each accepted name is created once, announced
 * with a FOUND event and cached in a synchronized map, and destroyAll sends DESTROY for each
 * cached one. The toolbar URI is the request URI with that first segment removed.
 */
package org.velriren.ee.commons.analyzers.http;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.velriren.ee.commons.analyzers.ApplicationAnalyzer;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.Applications;
import org.velriren.ee.commons.app.services.AppResolvedInfo;

public class SimpleMultipleAppUriToAppMapper extends BaseUriToAppMapper {

    /**
     * Set only by init; get reads it the first time it sees a name, so calling get before init
     * fails there.
     */
    private AppResolvedInfo appInfo;

    private String resolvedPath;

    private final Map<String, Application> applications = new HashMap<>();

    /**
     * Null when the property is unset, in which case any first segment is accepted as a name.
     */
    private final Pattern validation =
            System.getProperty("hdiv.multiple.filter.regex") != null
                    ? Pattern.compile(System.getProperty("hdiv.multiple.filter.regex")) : null;

    public SimpleMultipleAppUriToAppMapper(final HdivFilter<?, ?> filter) {
        super(filter);
    }

    @Override
    public Application get(final HttpRequest request) {
        // The first path segment of the uri is the application name
        String uri = request.getUri();
        // Searching from index 1 skips the leading slash: for "/shop/cart" pos is 5 and the name
        // is "shop", while "/shop" has no second slash, so pos is -1 and get returns null.
        int pos = uri.indexOf('/', 1);

        if (pos != -1) {
            String appName = uri.substring(1, pos);
            if (validation == null || validation.matcher(appName).matches()) {
                // Holding the lock across lookup and creation makes them one step, so two
                // concurrent first requests for a name create and register it only once.
                synchronized (applications) {
                    Application app = applications.get(appName);
                    if (app == null) {
                        app = Applications.getApplication(appName);
                        app.setArtifact(appInfo.getArtifact());
                        app.setContextPath(appInfo.getContextPath());
                        app.setFiltered(false);
                        applications.put(appName, onApplicationEvent(app, ApplicationAnalyzer.EventType.FOUND, resolvedPath));
                    }
                    return app;
                }
            }
        }

        return null;
    }

    @Override
    public void destroyAll() {
        synchronized (applications) {
            for (Application app : applications.values()) {
                onApplicationEvent(app, ApplicationAnalyzer.EventType.DESTROY, null);
            }
        }
    }

    @Override
    public void init(final AppResolvedInfo appName, final String resolvedPath) {
        this.appInfo = appName;
        this.resolvedPath = resolvedPath;
    }

    @Override
    protected String getRealToolbarURI(final HttpRequest request) {
        String uri = request.getUri();

        int pos = uri.indexOf('/', 1);
        if (pos != -1) {
            // Keeps the slash, so "/shop/cart" gives "/cart"; a URI with no second slash is
            // returned unchanged.
            return uri.substring(pos);
        }

        return uri;
    }
}
