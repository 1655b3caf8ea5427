/*
 * Error subclass that adds nothing beyond its serial version id.
 */
package org.velriren.ee.commons.analyzers;

public class AgentStoppedError extends Error {

	private static final long serialVersionUID = 3561715902807095521L;

}
