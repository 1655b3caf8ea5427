/*
 * Names that hasFeature matches, by name(), against a license's plain features.
 */
package org.velriren.ee.license;

/**
 * Features a license may grant, by the name it lists them under
 */
public enum LicensedFeatures {
	CONSOLE_COMMS, ONLINE, ADVANCED_AGENT_CONFIG, INSTRUMENTATION_DETAILS;
}
