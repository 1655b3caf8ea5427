/*
 * Records one application's metrics: timers for validation, render and response time, counters for
 * requests and parameters, and values that go up and down for state size and active sessions.
 * Increase and decrease calls come in pairs for the last two. Everything is backed by the codahale
 * MetricRegistry that getRegistry exposes, and reset clears the per-interval part between reports.
 */
package org.velriren.ee.commons.app.services;

import java.util.concurrent.TimeUnit;

import com.codahale.metrics.MetricRegistry;

import org.velriren.ee.commons.app.model.MetricsTimerContext;

/**
 * Records an application's request, render and session metrics.
 */
public interface MetricsManager {

    MetricsTimerContext startValidationTime();

    MetricsTimerContext startResponseTime();

    void updateRenderTimer(long time, TimeUnit chronometer);

    /**
     * Clears the metrics that are reported per interval.
     */
    void reset();

    void updateValidationTime(long elapsedTime, TimeUnit timeUnit);

    void updateRenderTime(long elapsedTime, TimeUnit timeUnit);

    void updateResponseTime(long elapsedTime, TimeUnit timeUnit);

    void increaseValidatedRequests();

    void increaseAllRequests();

    void increaseValidatedParams();

    void increaseAllParams(long size);

    void increaseStateSize(long size);

    void decreaseStateSize(long size);

    void increaseActiveSessions();

    void decreaseActiveSessions();

    MetricRegistry getRegistry();

}
