/*
 * Kinds of access that a classifier can grant.
 */
package org.velriren.ee.commons.agent.services.sensitive;

/**
 * Permissions to access sensitive information
 */
public enum Permission
{
	QUERY_STRING(),
	BODY(),
	DATABASE(),
	LOGGING(),
	HTTP(),
	RESPONSE();

	/**
	 * Property key for this permission, e.g. BODY gives P_BODY, which is what
	 * SensitiveUtils.updateClassifier looks up.
	 */
	public String getPermissionName() {
		return "P_" + name();
	}
}
