/*
 * Base listener that holds one event type and says it applies only to events of exactly that type,
 * compared by enum identity.
 */
package org.velriren.ee.commons.agent.services.longexec;

public abstract class AbstractEventListener<E extends Event> implements EventListener<E> {
	private final Event.EventType type;

	protected AbstractEventListener(Event.EventType type) {
		this.type = type;
	}

	@Override
	public boolean applies(Event.EventType type) {
		return this.type == type;
	}
}
