package org.velriren.ee.commons.metrics;

import java.util.Date;

/**
 * Class to keep an app&apos;s name and the last time we sent its metrics.
 *
 */
class ApplicationSendingMetrics {

    /**
     * The application name.
     */
    private final String application;

    /**
     * The last sent time.
     */
    private final Date dateSent;

    /**
     * The current metrics manager.
     */
    private final org.velriren.ee.commons.app.services.MetricsManager metricsManager;

    /**
     * Creates a new instance of this class.
     *
     * @param application the application name.
     * @param metricsManager the metrics manager of the application.
     */
    public ApplicationSendingMetrics(String application, org.velriren.ee.commons.app.services.MetricsManager metricsManager) {
        // Both fields are final. A new send time means creating a new instance.
        this.application = application;
        this.metricsManager = metricsManager;
        // The send time is the construction moment.
        this.dateSent = new Date();
    }

    /**
     * Creates a new instance for the same application and metrics manager as the passed object.
     *
     * @param applicationSendingMetrics an object having the application name and the metrics manager.
     */
    public ApplicationSendingMetrics(ApplicationSendingMetrics applicationSendingMetrics) {
        // Copies the name and manager but not the date: the new instance is stamped with the
        // current time.
        this(applicationSendingMetrics.getApplication(), applicationSendingMetrics.getMetricsManager());
    }

    /**
     * Returns the application name.
     *
     * @return the application name.
     */
    public String getApplication() {
        return application;
    }

    /**
     * The last time the metrics were sent to the console.
     *
     * @return a date.
     */
    public Date getDateSent() {
        return dateSent;
    }

    /**
     * Returns the MetricsManager corresponding to this app.
     *
     * @return the MetricsManager
     */
    public org.velriren.ee.commons.app.services.MetricsManager getMetricsManager() {
        return metricsManager;
    }
}
