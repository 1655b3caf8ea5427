/*
 * Event with no state of its own; its type is always TIME_TICK.
 */
package org.velriren.ee.commons.agent.services.longexec;

public class TimeTickEvent extends AbstractEvent
{
	public TimeTickEvent()
	{
		super(EventType.TIME_TICK);
	}
}
