package org.velriren.ee.commons.metrics;

import com.codahale.metrics.Clock;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.json.MetricsModule;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.velriren.ee.commons.Assert;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.Applications;
import org.velriren.ee.commons.app.services.MetricsFacade;
import org.velriren.ee.commons.client.ConsoleConnectionManager;
import org.velriren.ee.commons.client.HttpMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class in charge of the sending of all the tracked metrics to the console.
 */
public class DefaultMetricsFacade implements MetricsFacade {

    /**
     * Logger for this class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(MetricsFacade.class.getSimpleName());

    /**
     * The MetricFilter.
     */
    private final MetricFilter filter = MetricFilter.ALL;

    /**
     * Clock used for getting correct timestamp when reporting.
     */
    private final Clock clock = Clock.defaultClock();

    /**
     * The console address the metrics are sent to
     */
    private final String address;

    /**
     * JSON mapper
     */
    private final ObjectMapper objectMapper;

    /**
     * The current version of Metrics
     */
    private final Version version;

    /**
     * The configured applications for sending metrics.
     */
    private final List<ApplicationSendingMetrics> applicationsSendingMetrics = new ArrayList<ApplicationSendingMetrics>();

    /**
     * Creates a new instance of this class.
     *
     */
    public DefaultMetricsFacade(String url) {
        // Rates are reported per second and durations in milliseconds. The false turns off raw
        // histogram and timer samples in the JSON.
        this(url, new MetricsModule(TimeUnit.SECONDS, TimeUnit.MILLISECONDS, false));
    }

    /**
     * Creates a new instance of this class with the specified metrics module for the mapping.
     *
     */
    protected DefaultMetricsFacade(String url, MetricsModule metricsModule) {
        super();
        Assert.notNull(url);
        Assert.notNull(metricsModule);

        // Built once with the metrics module and reused for every send.
        this.objectMapper = new ObjectMapper().registerModule(metricsModule);
        this.version = metricsModule.version();
        // A base of "base" becomes "base/api/metrics".
        this.address = createaddress(url);
    }

    /**
     * Sends the metrics stored at handlers to the console.
     *
     */
    @Override
    public void report() {
        // The list is read by index without the lock that subscribe and unsubscribe hold. An
        // exception from a concurrent change, or from one application's send, is logged at debug
        // and the loop continues with the next index.
        for (int i = 0; i < applicationsSendingMetrics.size(); i++) {
            ApplicationSendingMetrics applicatioSendingMetrics = null;
            try {
                applicatioSendingMetrics = applicationsSendingMetrics.get(i);
                org.velriren.ee.commons.app.services.MetricsManager metricsManager = applicatioSendingMetrics.getMetricsManager();
                doSend(applicatioSendingMetrics.getApplication(), metricsManager);
            } catch (Exception e) {
                LOGGER.debug("Concurrency problem.", e);
            }
        }
    }

    /**
     * Sends the metrics generating a Json body with the data extracted from the {@link MetricRegistry} structure. Once
     * the data is extracted the registry is reset.
     *
     * @param application    the application information
     * @param metricsManager the metrics manager
     */
    protected void doSend(String application, org.velriren.ee.commons.app.services.MetricsManager metricsManager) {
        LOGGER.debug("Sending metrics for the application {} to the console.", application);
        Map<String, Object> data = prepareDataToSubmit(application, metricsManager);

        // since we have used its content, it's resetted for the next period
        metricsManager.reset();

        try {
            // An IOException from the request is discarded without logging.
            ConsoleConnectionManager.processRequest(ConsoleConnectionManager.request().address(address)
                    .method(HttpMethod.POST).json(objectMapper, data).build());
        } catch (JsonProcessingException e) {
            LOGGER.error("Error generating metrics on Json", e);
        } catch (IOException ignore) {
        }
    }

    /**
     * Gets all metric values from application metric handler and store into a map to be parsed as Json.
     *
     * @param application    the application information.
     * @param metricsManager the metrics manager.
     * @return the map.
     */
    protected Map<String, Object> prepareDataToSubmit(String application,
            org.velriren.ee.commons.app.services.MetricsManager metricsManager) {
        // One timestamp covers the whole snapshot.
        long timestamp = clock.getTime();
        MetricRegistry metricRegistry = metricsManager.getRegistry();
        Map<String, Object> metrics = new HashMap<String, Object>();
        // These keys, including the singular "histogram", form the JSON body the console receives.
        metrics.put("version", version.toString());
        metrics.put("timestamp", timestamp);
        metrics.put("gauges", metricRegistry.getGauges(filter));
        metrics.put("counters", metricRegistry.getCounters(filter));
        metrics.put("histogram", metricRegistry.getHistograms(filter));
        metrics.put("meters", metricRegistry.getMeters(filter));
        metrics.put("timers", metricRegistry.getTimers(filter));
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("appName", application);
        data.put("metrics", metrics);
        return data;
    }

    protected String createaddress(String url) {
        return url + "/api/metrics";
    }

    /**
     * Creates a new {@link ApplicationSendingMetrics} and adds it to the list of apps configured.
     *
     * @param application    the application name.
     * @param metricsManager the metricsManager.
     */
    @Override
    public void subscribe(String application, org.velriren.ee.commons.app.services.MetricsManager metricsManager) {
        LOGGER.info("Subscribing application {} to metrics.", application);

        // Guards the list against concurrent subscribe and unsubscribe calls.
        synchronized (applicationsSendingMetrics) {
            applicationsSendingMetrics.add(new ApplicationSendingMetrics(application, metricsManager));
        }
    }

    /**
     * Removes the {@link ApplicationSendingMetrics} of the application from the list of apps configured.
     *
     * @param application the application name
     * @deprecated use {@link #unsubscribe(Application)} instead
     */
    @Override
    @Deprecated
    public void unsubscribe(String application) {
        // Resolves the name to an Application and delegates; only its name is used for matching.
        unsubscribe(Applications.getApplication(application));
    }

    @Override
    public void unsubscribe(Application app) {
        String application = app.getName();
        LOGGER.info("Unsubscribing application {} to metrics.", application);

        // Removes every entry whose name equals the application name.
        synchronized (applicationsSendingMetrics) {
            for (int i = 0; i < applicationsSendingMetrics.size(); i++) {
                ApplicationSendingMetrics applicatioSendingMetrics = applicationsSendingMetrics.get(i);
                if (applicatioSendingMetrics != null && applicatioSendingMetrics.getApplication().equals(application)) {
                    applicationsSendingMetrics.remove(i--);
                }
            }
        }
    }
}
