/*
 * A Sleeper that pauses through Utils.secureSleep, the same as Sleeper.SYSTEM.
 */
package org.velriren.ee.commons.agent.services;

import org.velriren.ee.commons.Utils;

public class ThreadSleeper implements Sleeper {

	@Override
    public void sleep(long period) {
	    Utils.secureSleep(period);
    }
	

}
