/*
 * Contract for a source that returns a set of artifacts when asked.
 */
package org.velriren.ee.commons.vulnerabilities;

import java.util.Set;

import org.velriren.ee.commons.threat.Artifact;

public interface ArtifactFinder {

	Set<Artifact> getArtifacts();
}
