/*
 * Contract for checking artifacts against a vulnerability store located by dbPath, with a
 * configurable lock type and a readiness test.
 */
package org.velriren.ee.commons.vulnerabilities;

import java.util.Collection;
import java.util.List;

import org.velriren.ee.commons.threat.Artifact;

public interface VulnerableSoftwareDetector {

	List<VulnerableDependency> checkArtifacts(UpdateType type, Collection<Artifact> artifactsToCheck);

	void setLockType(LockType lockType);

    boolean isReady();

	void setDbPath(String dbPath);
}
