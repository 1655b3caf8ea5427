/*
 * Forwards each security info item to a SecurityThreats instance and returns its result as this
 * pipeline's answer.
 */
package org.velriren.ee.commons.pipeline;

import org.velriren.ee.commons.app.SecurityInfo;
import org.velriren.ee.commons.app.services.InfoPipeline;
import org.velriren.ee.commons.threat.SecurityThreats;

public class ConsoleInfoPipeline implements InfoPipeline {
	private final SecurityThreats securityThreats;
	
	public ConsoleInfoPipeline(SecurityThreats securityThreats) {
		this.securityThreats = securityThreats;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean addInfo(SecurityInfo info) {
		return securityThreats.addInfo(info);
	}
}
