/*
 * Contract for registering a server with the console and sending status updates.
 */
package org.velriren.ee.commons.server;

public interface ServerFacade {

	String subscribe();
	String update(ServerInfo server);
	
}
