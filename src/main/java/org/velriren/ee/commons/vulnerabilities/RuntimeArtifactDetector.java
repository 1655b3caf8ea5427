/*
 * Contract for a runnable detector that can be switched on or off and fed finders. A finder is
 * either an ArtifactFinder or a callable returning rows of objects, and listeners receive the
 * found artifacts along with a tracer.
 */
package org.velriren.ee.commons.vulnerabilities;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.velriren.ee.commons.threat.Artifact;

public interface RuntimeArtifactDetector extends Runnable {

    void setEnabled(boolean enabled);

    /**
     * Both addFinder forms return the detector, so calls can be chained.
     */
    RuntimeArtifactDetector addFinder(Callable<List<Object[]>> finder);

	RuntimeArtifactDetector addFinder(ArtifactFinder finder);

	interface ArtifactListener {

		void onArtifactsFound(Set<Artifact> artifacts, Tracer tracer) throws Exception;
	}
}
