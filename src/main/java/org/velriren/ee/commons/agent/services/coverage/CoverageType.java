/*
 * The coverage kinds. configValues lists NONE, SINKS, ROUTES and the combined SINKS:ROUTES
 * setting.
 */
package org.velriren.ee.commons.agent.services.coverage;

public enum CoverageType {
	ROUTES, SINKS, NONE;

	public static String[] configValues() {
		return new String[] { NONE.name(), SINKS.name(), ROUTES.name(), SINKS.name() + ":" + ROUTES.name() };
	}

}
