package org.velriren.ee.commons.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.velriren.ee.commons.app.model.MetricsTimerContext;

/**
 * Hides the access to the {@link MetricRegistry} structure and all the management of the metrics and most commons
 * classes used for the collection of metrics.
 */
public class MetricsManager implements org.velriren.ee.commons.app.services.MetricsManager {

    /**
     * The {@link MetricRegistry}
     */
    private final MetricRegistry registry;

    // Timers

    /**
     * Validation request time.
     */
    private Timer validationTime;

    /**
     * Time of the generation of the HTML views.
     */
    private Timer renderTime;

    /**
     * Response time to the client.
     */
    private Timer responseTime;

    // Counters

    /**
     * Number of requests processed by HDIV.
     */
    private Counter validatedRequests;

    /**
     * Count of all the requests processed (excluding resources).
     */
    private Counter allRequests;

    /**
     * Number of parameters validated.
     */
    private Counter validatedParams;

    /**
     * Count of all the parameters processed (excluding resources).
     */
    private Counter allParams;

    /**
     * The number of bytes generated.
     */
    private Counter stateSize;

    /**
     * The number of currently active sessions with #_state#
     */
    private Counter activeSessions;

    /**
     * Creates a new instance of this class.
     */
    public MetricsManager() {
        // Each instance owns its own registry. The metrics are created up front so the update
        // methods always have a metric to write to.
        registry = new MetricRegistry();
        createMetrics();
    }

    /**
     * Starts the timer for calculating the CPU time of the validation request process.
     * @return timer
     */
    @Override
    public MetricsTimerContext startValidationTime() {
        return new MetricsTimerContext(validationTime);
    }

    /**
     * Starts the timer for calculating the CPU time of the response process generation.
     * @return timer
     */
    @Override
    public MetricsTimerContext startResponseTime() {
        return new MetricsTimerContext(responseTime);
    }

    /**
     * Updates the timer for calculating the CPU time of the parsing process of the response to the client.
     * @param time the elapsed time
     * @param chronometer the unit of the elapsed time
     */
    @Override
    public void updateRenderTimer(long time, TimeUnit chronometer) {
        // Feeds the same render-time timer as updateRenderTime.
        this.renderTime.update(time, chronometer);
    }

    /**
     * Resets the underneath information stored in the registry. After calling this method all metrics will be set to the
     * initial values, with the exception of the {@link #activeSessions} and {@link #stateSize} counters, which keep
     * their current values.
     */
    @Override
    public void reset() {

        // This must run before createMetrics. registry.timer and registry.counter return an
        // already registered metric of that name, so without the removal the old values would be
        // kept.
        registry.removeMatching(new ResetMetricFilter());

        createMetrics();
    }

    /**
     * Creates all necessary metrics for running HDIV.
     */
    private void createMetrics() {
        // timers
        validationTime = registry.timer(MetricRegistry.name(MetricsManager.class, "validation-time"));
        renderTime = registry.timer(MetricRegistry.name(MetricsManager.class, "render-time"));
        responseTime = registry.timer(MetricRegistry.name(MetricsManager.class, "response-time"));

        // counters
        validatedRequests = registry.counter(MetricRegistry.name(MetricsManager.class, "validated-requests"));
        allRequests = registry.counter(MetricRegistry.name(MetricsManager.class, "all-requests"));
        validatedParams = registry.counter(MetricRegistry.name(MetricsManager.class, "validated-params"));
        allParams = registry.counter(MetricRegistry.name(MetricsManager.class, "all-params"));

        // If not previously configured, add already the monitoring metrics.
        if (!registry.getMetrics().containsKey(MetricRegistry.name(MetricsManager.class, "session-size"))) {
            stateSize = registry.counter(MetricRegistry.name(MetricsManager.class, "state-size"));
            activeSessions = registry.counter(MetricRegistry.name(MetricsManager.class, "active-sessions"));
        }
    }

    /**
     * A class to avoid resetting some of the metrics.
     */
    class ResetMetricFilter implements MetricFilter {

        /**
         * Substring match on the full name, such as the class name followed by ".state-size". Any
         * metric whose name contains one of these strings is kept on reset.
         */
        List<String> notResetMetrics = Arrays.asList("session-size", "active-sessions", "state-size");

        /**
         * Matches false if the metric is one of the monitoring metrics. Otherwise always true.
         */
        @Override
        public boolean matches(String name, Metric metric) {

            for (String metricName : this.notResetMetrics) {
                if (name.contains(metricName)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Updates the timer for calculating the CPU time of the validation request process.
     */
    @Override
    public void updateValidationTime(long elapsedTime, TimeUnit timeUnit) {
        validationTime.update(elapsedTime, timeUnit);
    }

    /**
     * Updates the timer for calculating the CPU time of the parsing process of the HTML view.
     */
    @Override
    public void updateRenderTime(long elapsedTime, TimeUnit timeUnit) {
        renderTime.update(elapsedTime, timeUnit);
    }

    /**
     * Updates the timer for calculating the CPU time of the request process.
     */
    @Override
    public void updateResponseTime(long elapsedTime, TimeUnit timeUnit) {
        responseTime.update(elapsedTime, timeUnit);
    }

    /**
     * Increases the number of validated requests.
     */
    @Override
    public void increaseValidatedRequests() {
        validatedRequests.inc();
    }

    /**
     * Increases the number of non-resource requests processed.
     */
    @Override
    public void increaseAllRequests() {
        allRequests.inc();
    }

    /**
     * Increases the number of validated parameters.
     */
    @Override
    public void increaseValidatedParams() {
        validatedParams.inc();
    }

    /**
     * Increases the number of parameters processed (Not resources).
     */
    @Override
    public void increaseAllParams(long size) {
        // Adds the given count rather than one.
        allParams.inc(size);
    }

    /**
     * Adds the specified number of bytes to the size of the page states.
     *
     * @param size the number of bytes.
     */
    @Override
    public void increaseStateSize(long size) {
        stateSize.inc(size);
    }

    /**
     * Subtracts the specified number of bytes from the size of the page states.
     *
     * @param size the number of bytes
     */
    @Override
    public void decreaseStateSize(long size) {
        // Counters may go negative if decreases exceed increases.
        stateSize.dec(size);
    }

    /**
     * Increases the number of active HTTP sessions (those who are known to have _state_).
     */
    @Override
    public void increaseActiveSessions() {
        activeSessions.inc();
    }

    /**
     * Decreases the number of active HTTP sessions (those who are known to have _state_).
     */
    @Override
    public void decreaseActiveSessions() {
        // Like stateSize, this counter is never reset, so it tracks the current number across
        // reporting periods.
        activeSessions.dec();
    }

    /**
     * Returns the metric registry. PRIVATE USAGE
     *
     * @return the registry.
     */
    @Override
    public MetricRegistry getRegistry() {
        // This is the live registry. reset swaps the metrics inside it, so callers must not hold
        // on to metric objects across a reset.
        return registry;
    }
}
