/*
 * Event with no state of its own; its type is always HASH_CODE.
 */
package org.velriren.ee.commons.agent.services.longexec;

public class HashCodeEvent extends AbstractEvent {

	public HashCodeEvent() {
		super(EventType.HASH_CODE);
	}
}
