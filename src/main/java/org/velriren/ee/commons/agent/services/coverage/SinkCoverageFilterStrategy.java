/*
 * Two named sink coverage filter strategies, DEFAULT and NONE, with no behaviour.
 */
package org.velriren.ee.commons.agent.services.coverage;

public enum SinkCoverageFilterStrategy {

	DEFAULT,

	NONE,

}
