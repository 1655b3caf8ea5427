/*
 * Gates a periodic action by the injected clock: check returns true once more than the interval
 * has passed since the last successful check, and then moves the window start to that moment.
 */
package org.velriren.ee.commons.time;

import java.util.concurrent.atomic.AtomicLong;

import org.velriren.ee.commons.agent.services.Clock;

public class TimeWindow {

	private long                  interval;
	private final AtomicLong      lastCheck;
	private final Clock           clock;

	public TimeWindow(Clock clock) {
		this(clock, 0);
	}

	public TimeWindow(Clock clock, long interval) {
		this.clock     = clock;
		this.interval  = interval;
		this.lastCheck = new AtomicLong(clock.now());
	}

	/**
	 * Check if the interval has elapsed.
	 *
	 * @return <code>true</code> if the interval has elapsed, <code>false</code> otherwise.
	 */
	public boolean check() {
		long current        = clock.now();
		long currentLastCheck = lastCheck.get();
		// The absolute difference makes a clock that moved backwards count as elapsed time too.
		long ellapsed         = Math.abs(current - currentLastCheck);

		// The test is strictly greater: with interval 1000 and the last check at 5000, a time of
		// 6000 gives false and 6001 gives true.
		if (ellapsed > interval) {
			// When callers race, only the one whose swap succeeds gets true for this window.
			return lastCheck.compareAndSet(currentLastCheck, current);
		}
		return false;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}
}
