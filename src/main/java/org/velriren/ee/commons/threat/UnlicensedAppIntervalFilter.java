/*
 * Wraps another IntervalFilter: the items it drops never reach next, and all other items and every
 * interval end are handed on unchanged.
 */
package org.velriren.ee.commons.threat;

import org.velriren.ee.commons.app.SecurityInfo;

/**
 * For an application without a detection licence: drops what detection finds (source code
 * vulnerabilities and libraries) and passes everything else to the next filter.
 */
class UnlicensedAppIntervalFilter implements IntervalFilter {

    private final IntervalFilter next;

    UnlicensedAppIntervalFilter(IntervalFilter next) {
        this.next = next;
    }

    @Override
    public boolean addInfo(SecurityInfo info) {
        if (info instanceof SourceCodeVulnerability || info instanceof Artifact) {
            // The drop is reported to the caller as false.
            return false;
        }
        return next.addInfo(info);
    }

    @Override
    public void intervalEnded() {
        // This is forwarded even after items were dropped, so downstream filters still close each
        // interval.
        next.intervalEnded();
    }
}
