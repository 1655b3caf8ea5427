/*
 * A Clock that reports the current time in milliseconds since the epoch.
 */
package org.velriren.ee.commons.agent.services;

public final class SystemClock implements Clock {

	@Override
    public long now() {
        return System.currentTimeMillis();
    }
}
