/*
 * Registers a MetricsManager per application name through subscribe, drops it with either
 * unsubscribe form, and sends the metrics of the registered applications on report.
 */
package org.velriren.ee.commons.app.services;

import org.velriren.ee.commons.app.Application;

/**
 * Collects each application's metrics and reports them to the console.
 */
public interface MetricsFacade {

    /**
     * Sends the metrics of every subscribed application.
     */
    void report();

    void subscribe(String application, MetricsManager metricsManager);

    @Deprecated
    void unsubscribe(String application);

    void unsubscribe(Application application);

}
