/*
 * Status contract for one analyzer that joins Rule, Configurable and DetectorStatus. It exposes
 * detection and protection policies, both as defaults and per Application, along with exclusion
 * rules and a per-application enabled check.
 */
package org.velriren.ee.commons.analyzers;

import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.Rule;
import org.velriren.ee.commons.config.Configurable;

public interface AnalyzerStatus extends Rule, Configurable, DetectorStatus {
	
	DetectionPolicy getAppDetectionPolicy(Application app);

	void setAppDetectionPolicy(Application app, DetectionPolicy policy);
	
	DetectionPolicy getDetectionPolicy();

	ProtectionPolicy getProtectionPolicy();

	void setProtectionPolicy(ProtectionPolicy policy);
	
	void addExclusionRule(final Exclusion rule);

	ProtectionPolicy getAppProtectionPolicy(Application app);

	void setAppProtectionPolicy(Application app, ProtectionPolicy policy);

	boolean isAppEnabled(final Application app);

	
}
