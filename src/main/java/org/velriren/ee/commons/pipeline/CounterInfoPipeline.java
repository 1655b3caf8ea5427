/*
 * Counts security info items by type: vulnerabilities and attack logs raise counters on the given
 * application, while artifacts raise the shared static count in Applications.
 */
package org.velriren.ee.commons.pipeline;

import org.velriren.ee.commons.app.ApplicationImpl;
import org.velriren.ee.commons.app.Applications;
import org.velriren.ee.commons.app.SecurityInfo;
import org.velriren.ee.commons.app.model.AttackLog;
import org.velriren.ee.commons.app.services.InfoPipeline;
import org.velriren.ee.commons.threat.Artifact;
import org.velriren.ee.commons.threat.SourceCodeVulnerability;

public class CounterInfoPipeline implements InfoPipeline {

	ApplicationImpl app;
	
	public CounterInfoPipeline(ApplicationImpl app) {
		this.app = app;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean addInfo(SecurityInfo info) {
		if (info instanceof SourceCodeVulnerability) {
			app.numTotalVulnerabilities++;
		} else if (info instanceof AttackLog) {
			app.numTotalAttacks++;
		} else if (info instanceof Artifact) {
			Applications.numTotalArtifacts++;
		}
		
		// Other types are ignored, and true is returned regardless, so this stage never makes a
		// container report failure.
		return true;
	}
}
