/*
 * Contract for events: one of three fixed event kinds, plus a report flag that can be read and
 * changed.
 */
package org.velriren.ee.commons.agent.services.longexec;

public interface Event
{
	EventType getType();

	public boolean isReportVulnerability();

	public void setReportVulnerability(boolean reportVulnerability);

	enum EventType
	{
		TIME_TICK,
		READ_OBJECT,
		HASH_CODE
	}
}
