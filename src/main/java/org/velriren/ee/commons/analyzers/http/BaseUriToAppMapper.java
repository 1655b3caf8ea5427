/*
 * Registers and unregisters web applications as the container reports them, and wires each new one
 * into the monitoring machinery. For a DESTROY event, onApplicationEvent unsubscribes the
 * application from threat reporting and drops it from the Applications registry. For any other
 * event, it first records the resolved path, the thread's context class loader and the web.xml
 * text. Only for FOUND does it go on: it subscribes the application, builds its list of info
 * pipelines, and runs every ApplicationAnalyzer inside a transaction. Subclasses supply the raw
 * toolbar URI, which getToolbarURI filters.
 */
package org.velriren.ee.commons.analyzers.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.velriren.ee.commons.IOUtils;
import org.velriren.ee.commons.analyzers.Analyzers;
import org.velriren.ee.commons.analyzers.ApplicationAnalyzer;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.ApplicationFacade;
import org.velriren.ee.commons.app.Applications;
import org.velriren.ee.commons.app.ServiceRegistry;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.app.TransactionManager;
import org.velriren.ee.commons.app.services.InfoPipeline;
import org.velriren.ee.commons.app.services.SecurityThreatsFacade;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.pipeline.ConsoleInfoPipeline;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseUriToAppMapper implements UriToAppMapper {

    static final Logger logger = LoggerFactory.getLogger(HdivFilter.class);
    
    private final ServiceRegistry reg = ServiceRegistryFactory.get();
    private final HdivFilter<?, ?> filter;
    private final SecurityThreatsFacade threatsFacade;
    
    public BaseUriToAppMapper(HdivFilter<?, ?> filter) {
        this.filter = filter;
        this.threatsFacade = ServiceRegistryFactory.get(SecurityThreatsFacade.class);
    }

    /**
     * Returns the application only for a FOUND event. DESTROY and any other event type return
     * null, although non-DESTROY events still reinitialise the application through initApp.
     */
    protected Application onApplicationEvent(Application app, ApplicationAnalyzer.EventType eventType, String resolvedPath) {
        logger.debug("Application found:{} type:{}", app != null ? app.getName() : "null", eventType);
        if (eventType == ApplicationAnalyzer.EventType.DESTROY) {
            // stopping application
            if (app != null) {
                if (threatsFacade != null) {
                    threatsFacade.unsubscribe(app);
                }
                // The application is removed by name, so any registered application sharing that
                // name is dropped.
                Applications.removeApplication(app.getName());
            }
        } else {
            initApp(app, resolvedPath);
            // Is the found application a new instance or is it already initialized?
            if (ApplicationAnalyzer.EventType.FOUND == eventType) {
                final ApplicationFacade applicationFacade = reg.getService(ApplicationFacade.class);
                if (applicationFacade != null) {
                    applicationFacade.subscribe(app);
                }
                // Application found and initialized
                // Subscribe to filter events
                List<InfoPipeline> pipelines = new ArrayList<>();
                if (threatsFacade != null) {
                    pipelines.add(new ConsoleInfoPipeline(threatsFacade.subscribe(app)));
                }
                if (BaseToolbarHandler.couldToolbarBeActivated()) {
                    ToolbarHandler handler = filter.createToolbarController(app);
                    handler.setEnabled(ConfigProperty.TOOLBAR_ENABLED.isEnabled());
                    pipelines.add(handler);
                }
                Analyzers an = reg.getService(Analyzers.class);
                pipelines.addAll(an.getAnalyzers(InfoPipeline.class, false));
                app.subscribe(pipelines);
                // Analyzers are skipped for a stopped application, but it keeps the pipeline
                // subscriptions made above.
                if (!app.isStopped()) {
                    try (org.velriren.ee.commons.function.AutoCloseable t = TransactionManager.transaction(app)) {
                        final List<ApplicationAnalyzer> appAnalizers = an.getAnalyzers(ApplicationAnalyzer.class);
                        for (ApplicationAnalyzer applicationAnalyzer : appAnalizers) {
                            // Each analyzer is guarded on its own, so a failing analyzer is logged
                            // at info level and the remaining analyzers still run within the same
                            // transaction.
                            try {
                                applicationAnalyzer.onApplicationEvent(eventType, app);
                            } catch (Exception e) {
                                logger.info("Error processing app on:" + applicationAnalyzer + " app:" + app.getName(), e);
                            }
                        }
                    }
                }
                return app;
            }
        }

        return null;
    }

    /**
     * Must run before the application is used, because parseWebXml reads from the resolved path
     * set here. The class loader captured is whichever one is current on the calling thread.
     */
    static void initApp(Application app, String resolvedPath) {
        app.setResolvedPath(resolvedPath);
        app.setClassLoader(Thread.currentThread().getContextClassLoader());
        app.setWebXml(parseWebXml(app.getResolvedPath()));
    }

    /**
     * Returns the web.xml file contents
     * 
     * @return web.xml file contents in a string
     */
    static String parseWebXml(String appRoot) {

        // Returns null when appRoot is null, when the file does not exist, or when reading fails.
        // For example, appRoot "/srv/shop" on a Unix host resolves to "/srv/shop/WEB-INF/web.xml".
        if (appRoot != null) {
            File f = new File(
                    appRoot + File.separatorChar + "WEB-INF" + File.separatorChar + "web.xml");
            FileInputStream fis = null;
            if (f.exists()) {
                try {
                    fis = new FileInputStream(f);
                    byte[] b = IOUtils.toByteArray(fis);
                    // The bytes are decoded with the platform default charset, not any encoding
                    // declared inside the XML.
                    return new String(b);
                } catch (IOException ioe) {
                    logger.debug("Cannot read web.xml " + ioe.getMessage());
                } finally {
                    IOUtils.closeQuietly(fis);
                }
            }
        }
        return null;
    }

    @Override
    public final String getToolbarURI(HttpRequest request) {
        String uri = getRealToolbarURI(request);
        // getRealToolbarURI must not return null, since startsWith is called on its result. Any
        // URI outside the "/hdiv-devtool" prefix is reported as null, meaning "not a toolbar
        // request".
        if (uri.startsWith("/hdiv-devtool")) {
            return uri;
        } else {
            return null;
        }
    }
    
    protected abstract String getRealToolbarURI(HttpRequest request);

}
