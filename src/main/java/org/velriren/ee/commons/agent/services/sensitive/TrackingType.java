package org.velriren.ee.commons.agent.services.sensitive;

/**
 * Type of tracking per user ...
 */
public enum TrackingType
{
	SUMMARY_PER_USER(), // All access per user is into a single record
	ROW_LEVEL_ACCESS_PER_USER(); // All rows sensitive data is tracking separetedly

	/**
	 * Property key read by updateClassifier, e.g. SUMMARY_PER_USER becomes "T_SUMMARY_PER_USER".
	 */
	public String getTrackingName() {
		return "T_" + name();
	}
}
