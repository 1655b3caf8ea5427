package org.velriren.ee.commons.agent.services;

/**
 * Gets ID of the server, so as to distinguish among other servers of the same
 * Application. For example, if Application A has servers: A1, A2 and A3; Each
 * of them must identify themselves differently.
 */
public interface ServerUUIDHandler {
	/**
	 * Must differ between servers of the same application.
	 */
	public String getId();
}
