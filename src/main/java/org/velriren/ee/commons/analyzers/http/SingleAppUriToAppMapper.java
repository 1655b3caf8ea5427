/*
 * Maps every request to the single application set up in init, for a filter that serves one
 * application. init either registers that application with a FOUND event and keeps the value the
 * event returns, or, for server consoles and a bare root application, reports it as FILTERED and
 * leaves app null. When app is null, get returns null. destroyAll sends DESTROY for the stored
 * application.
 */
package org.velriren.ee.commons.analyzers.http;

import org.velriren.ee.commons.Packages;
import org.velriren.ee.commons.analyzers.ApplicationAnalyzer;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.Applications;
import org.velriren.ee.commons.app.ServerType;
import org.velriren.ee.commons.app.services.AppResolvedInfo;
import org.velriren.ee.commons.config.ConfigProperty;

public class SingleAppUriToAppMapper extends BaseUriToAppMapper {

    Application app;

    public SingleAppUriToAppMapper(final HdivFilter<?, ?> filter) {
        super(filter);
    }

    @Override
    public Application get(final HttpRequest request) {
        return this.app;
    }

    @Override
    public void init(final AppResolvedInfo appName, final String resolvedPath) {
        // The filtered branch builds a fresh application only to report it and stores nothing, so
        // later calls to get return null.
        if (!shouldFilterApp(appName.getName())) {
            Application napp = Applications.getApplication(appName.getName());
            napp.setArtifact(appName.getArtifact());
            napp.setContextPath(appName.getContextPath());
            napp.setFiltered(false);
            app = onApplicationEvent(napp, ApplicationAnalyzer.EventType.FOUND, resolvedPath);
        } else {
            onApplicationEvent(Applications.createApplication(appName.getName()), ApplicationAnalyzer.EventType.FILTERED, null);
        }
    }

    @Override
    public void destroyAll() {
        onApplicationEvent(app, ApplicationAnalyzer.EventType.DESTROY, null);
    }

    private boolean shouldFilterApp(final String appName) {
        ServerType server = Applications.getServerType();
        // Filtering applies only when the server type is known and trace logging is off, so
        // turning on trace logging lets every application through.
        if (server != null && !this.logger.isTraceEnabled()) {
            if (server == ServerType.TOMCAT6 || server == ServerType.TOMCAT7 || server == ServerType.TOMCAT8) {
                // On Tomcat the application named "root" is skipped unless Spring Boot is on the
                // classpath or the single-app setting is enabled.
                return "root".equals(appName) && !isSpringBoot() && !ConfigProperty.SINGLE_APP.isEnabled();
            }

            if (server == ServerType.WEBLOGIC) {
                // On WebLogic only its two console applications are skipped; other server types
                // never filter anything.
                return "console".equals(appName) || "consolehelp".equals(appName);
            }
        }
        return false;
    }

    private boolean isSpringBoot() {
        try {
            // Only checks whether the Spring Boot application class can be loaded; any exception
            // while loading it counts as false.
            Class.forName(Packages.ORG_SPRINGFRAMEWORK.dotFormat(".boot.SpringApplication"));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected String getRealToolbarURI(final HttpRequest request) {
        // Only the context path is stripped here, because a single application has no name segment
        // in its URI.
        return request.getUriWithoutContextPath();
    }
}
