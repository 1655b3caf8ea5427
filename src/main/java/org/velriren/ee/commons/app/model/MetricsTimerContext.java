package org.velriren.ee.commons.app.model;

import com.codahale.metrics.Timer;

public class MetricsTimerContext {

    private final Timer.Context context;

    /**
     * Timing starts on construction, so create it right before the measured work.
     */
    public MetricsTimerContext(final Timer timer) {
        this.context = timer.time();
    }

    /**
     * Stops recording the elapsed time, updates the timer and returns the elapsed time
     * in nanoseconds.
     *
     * @return the elapsed time in nanoseconds
     */
    public long stop() {
        return context.stop();
    }

}
