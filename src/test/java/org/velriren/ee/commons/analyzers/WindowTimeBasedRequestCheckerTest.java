/*
 * Drives WindowTimeBasedEventChecker with a settable clock. Each key may be seen
 * getMaxRequestNumber times within a window, and the next sighting is flagged. Calling startCheck
 * after the window has passed begins counting afresh.
 */
package org.velriren.ee.commons.analyzers;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.velriren.ee.commons.agent.services.SettableClock;
import org.velriren.ee.commons.app.model.RequestCheckerStatus;

class WindowTimeBasedRequestCheckerTest {

    @Test
    void anAddressIsFlaggedAfterItsQuotaWithinAWindow() {
        // The window is 60 seconds and each key is allowed 2 sightings; map size and batch limits
        // are far above the two keys used.
        RequestCheckerStatus status = new RequestCheckerStatus() {
            public int getWindowDurationSeconds() { return 60; }
            public int getMaxRequestMapSize() { return 100; }
            public int getBatchSizeToRemove() { return 10; }
            public int getMaxRequestNumber() { return 2; }
        };
        SettableClock clock = new SettableClock(1000);
        WindowTimeBasedEventChecker<String> checker = new WindowTimeBasedEventChecker<String>(status, clock);
        checker.startCheck();
        assertFalse(checker.check("10.0.0.1"));
        assertFalse(checker.check("10.0.0.1"));
        assertFalse(checker.check("10.0.0.2"));
        assertTrue(checker.check("10.0.0.1"));

        assertFalse(checker.check("10.0.0.2"));
        // 60001 ms moves the clock one millisecond past the 60-second window.
        clock.inc(60001);
        checker.startCheck();
        assertFalse(checker.check("10.0.0.2"));
    }
}
