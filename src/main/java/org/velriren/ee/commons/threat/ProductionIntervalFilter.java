/*
 * Filters repeated source-code vulnerabilities by their hashes and resets the stored hashes
 * whenever its time window reports that an interval has passed. The window is created from the
 * given clock, and its interval length is bound to a configuration property.
 */
package org.velriren.ee.commons.threat;

import org.velriren.ee.commons.agent.services.Clock;
import org.velriren.ee.commons.app.SecurityInfo;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.time.TimeWindow;

// based on vulnerability hashcodes, the filter is cleared once per configured time window
class ProductionIntervalFilter extends VulnerabilityHashIntervalFilter {

    private final TimeWindow window;

    public ProductionIntervalFilter(IntervalFilter next, Clock clock) {
        super(next);
        window = new TimeWindow(clock);
        ConfigProperty.PRODUCTION_VULNERABILITY_WINDOW_INTERVAL.bindInt(window::setInterval);

    }

    @Override
    public boolean addInfo(SecurityInfo info) {
        // The window is checked only when a vulnerability arrives. Other kinds of info pass
        // through without clearing the stored hashes.
        if (info instanceof SourceCodeVulnerability) {
            clearIfNeeded();
        }
        // doAddInfo is called directly rather than super.addInfo, so the window check above is the
        // only extra step.
        return super.doAddInfo(info);
    }

    void clearIfNeeded() {
        if (window.check()) {
            filter.clear();
        }
    }
}
