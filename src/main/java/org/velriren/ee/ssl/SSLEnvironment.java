/*
 * Supplies the SSL configuration to use for a given host address.
 */
package org.velriren.ee.ssl;

public interface SSLEnvironment
{

	public abstract SSLConfiguration getHostConfiguration( SSLAddress address );

}
