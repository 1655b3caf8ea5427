/*
 * Decides for each request whether filtering runs, by comparing the request's percent id with a
 * rate read from configuration. ALWAYS has no property and so a fixed rate of 100.
 * PRODUCTION_EXECUTION uses the throughput rate and also admits analyzer validation URLs.
 * PROPAGATION uses the propagation rate. buildFilterExecution refreshes every constant's rate and
 * then picks ALWAYS or PRODUCTION_EXECUTION.
 */
package org.velriren.ee.commons.analyzers;

import java.util.Collections;
import java.util.Map;

import org.velriren.ee.commons.agent.throughtput.FilterExecutionStrategy;
import org.velriren.ee.commons.analyzers.http.BaseToolbarHandler;
import org.velriren.ee.commons.app.WorkingMode;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.config.Configurable;
import org.velriren.ee.commons.threat.VulnerabilityType;

public enum RequestIdProcessor implements Configurable, FilterExecutionStrategy {
    ALWAYS(null),
    PRODUCTION_EXECUTION(ConfigProperty.THROUGHPUT_RATE) {
        // Built once from the analyzer base and valid URL settings when the constant is created,
        // so later setProperties calls do not rebuild it.
        private final String baseUrl = "/" + ConfigProperty.HDIV_ANALYZER_BASE_URL.getValue() + "/"
                + ConfigProperty.HDIV_ANALYZER_VALID_URL.getValue();

        @Override
        public boolean isActive(final HttpRequest request) {
            if (request.getUri().contains(baseUrl)) {
                return true;
            }
            return super.isActive(request);
        }

    },
    PROPAGATION(ConfigProperty.VULNERABILITY_PROPAGATION_RATE);
    private int throughputPercent;
    private ConfigProperty property;

    RequestIdProcessor(final ConfigProperty property) {
        this.property = property;
        setPercent();
    }

    @Override
    public boolean isActive(final HttpRequest request) {
        // For example, with a rate of 30 a percent id of 29 passes and 30 does not. A null request
        // never passes.
        return request != null ? request.percentId() < throughputPercent : false;
    }

    @Override
    public void setProperties(final Map<String, String> props) {
        setPercent();
    }

    void setPercent() {
        // A constant with no property falls back to a rate of 100.
        throughputPercent = property != null ? property.getIntValue() : 100;
    }

    @Override
    public Map<String, String> getProperties() {
        return Collections.<String, String> emptyMap();
    }

    public static RequestIdProcessor buildFilterExecution(final Map<String, String> configuration) {
        // Setting up common configuration
        for (RequestIdProcessor exec : values()) {
            exec.setProperties(configuration);
        }
        // PRODUCTION_EXECUTION is chosen only when the toolbar cannot be activated, the working
        // mode filters requests, and no valid vulnerability type has its blocking key set to true.
        // A missing key parses as false.
        if (!BaseToolbarHandler.couldToolbarBeActivated()
                && WorkingMode.valueOf().filterRequests()) {
            // Whether there are blocking vulnerabilities to be analyzed
            for (VulnerabilityType type : VulnerabilityType.valid()) {
                if (Boolean.parseBoolean(configuration.get(type.toKey("blocking")))) {
                    return ALWAYS;
                }
            }

            return PRODUCTION_EXECUTION;
        }
        return RequestIdProcessor.ALWAYS;
    }
}
