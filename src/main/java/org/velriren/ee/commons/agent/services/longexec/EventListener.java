/*
 * Listener contract that pairs an event handler with a test of which event types it accepts.
 */
package org.velriren.ee.commons.agent.services.longexec;

public interface EventListener<E extends Event> {
	public void onEvent(E event);

	public boolean applies(Event.EventType type);
}
