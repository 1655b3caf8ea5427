/*
 * Event with no state of its own; its type is always READ_OBJECT.
 */
package org.velriren.ee.commons.agent.services.longexec;

public class ReadObjectEvent extends AbstractEvent {
	public ReadObjectEvent() {
		super(EventType.READ_OBJECT);
	}
}
