/*
 * An aspect at a sink that lists the vulnerability types a tainted value reaching it reports.
 */
package org.velriren.ee.commons.agent.services.instr;

import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * An aspect at a sink, with the vulnerabilities a tainted value reaching it would cause.
 */
public interface SinkAspectInfo extends AspectInfo {

    VulnerabilityType[] getVulnerabilityTypes();
}
