/*
 * Abstraction over pausing: SYSTEM delegates to Utils.secureSleep, and SLEEPLESS returns at once.
 */
package org.velriren.ee.commons.agent.services;

import org.velriren.ee.commons.Utils;

public interface Sleeper {
	
	void sleep(long period);

	public static final Sleeper SYSTEM = (period ) -> Utils.secureSleep(period);

	public static final Sleeper SLEEPLESS = (period ) -> {};
}
