/*
 * A Clock whose time changes only through setTime and inc, starting at 0 by default, so that now()
 * is predictable.
 */
package org.velriren.ee.commons.agent.services;

public class SettableClock implements Clock {

	private long time;

	public SettableClock() {
		this(0);
	}

	public SettableClock(long time) {
		this.time = time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void inc() {
		inc(1);
	}

	public void inc(long millis) {
		this.time += millis;
	}

	@Override
	public long now() {
		return this.time;
	}
}
