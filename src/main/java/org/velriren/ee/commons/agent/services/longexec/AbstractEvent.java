/*
 * Base for events whose type is fixed when they are built, plus a report flag that starts false
 * and changes only through its setter.
 */
package org.velriren.ee.commons.agent.services.longexec;

public abstract class AbstractEvent implements Event
{
	private boolean reportVulnerability = false;
	private final EventType type;

	public AbstractEvent(EventType type)
	{
		this.type = type;
	}

	@Override public boolean isReportVulnerability()
	{
		return reportVulnerability;
	}

	@Override public void setReportVulnerability(boolean reportVulnerability)
	{
		this.reportVulnerability = reportVulnerability;
	}

	@Override public EventType getType()
	{
		return type;
	}
}
