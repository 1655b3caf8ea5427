/*
 * Declares start with a VulnerabilityType, stop, and two no-argument calls, hash and readObject.
 */
package org.velriren.ee.commons.agent.services;

import org.velriren.ee.commons.threat.VulnerabilityType;

public interface LongExecDOSDetector {

    void start(VulnerabilityType type);

    void stop();

    void hash();

    void readObject();
}
