/*
 * Two update modes, COMPLETE and IF_REQUIRED, passed to checkArtifacts.
 */
package org.velriren.ee.commons.vulnerabilities;

public enum UpdateType {
	COMPLETE, IF_REQUIRED;
}
