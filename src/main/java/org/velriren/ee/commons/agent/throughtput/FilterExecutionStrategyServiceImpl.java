package org.velriren.ee.commons.agent.throughtput;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.velriren.ee.commons.agent.services.ConfigurableService;
import org.velriren.ee.commons.agent.services.FilterExecutionStrategyService;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.analyzers.RequestIdProcessor;
import org.velriren.ee.commons.config.Configurable;
import org.velriren.ee.commons.config.main.MainConfig;

public class FilterExecutionStrategyServiceImpl implements Configurable, ConfigurableService, FilterExecutionStrategyService {
    /**
     * Runs on every request until setProperties installs a configured strategy.
     */
    FilterExecutionStrategy strategy = RequestIdProcessor.ALWAYS;
    
    public void setProperties(Map<String, String> map) {
        // Replaces the current strategy outright, including any tracking proxy installed by track.
        strategy = RequestIdProcessor.buildFilterExecution(map);
    }

    /**
     * Reports no properties, so the configured strategy is not exported.
     */
    public Map<String, String> getProperties() {
        return Collections.<String, String>emptyMap();
    }

    public List<Configurable> getConfigurables() {
        return Collections.<Configurable>singletonList(this);
    }

    public boolean shouldExecute(HttpRequest httpRequest) {
        // The license check comes first. When it fails, the strategy is never consulted and a
        // tracking proxy records no stack.
        return MainConfig.fastLicenseCheck() && strategy.isActive(httpRequest);
    }

    public TrackeableProxyFilterExecutionStrategy track() {
        final FilterExecutionStrategy previous = strategy;
        // close restores the strategy captured at this call, so nested track calls must be closed
        // in reverse order.
        strategy = new TrackeableProxyFilterExecutionStrategy(strategy) {
            @Override
            public void close() {
                strategy = previous;
            }
        };
        return (TrackeableProxyFilterExecutionStrategy)strategy;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("FilterExecutionStrategyServiceImpl [");
        if (strategy != null) {
            builder.append("strategy=");
            builder.append(strategy);
        }
        builder.append("]");
        return builder.toString();
    }

}
