package org.velriren.ee.ssl;

/**
 * Per-host SSL policy: whether the host is trusted and whether its hostname is checked.
 */
public interface SSLConfiguration
{

	/**
	 * Is this a trusted host?
	 * 
	 * @return True if we trust this host
	 */
	public abstract boolean isTrustedHost( );

	/**
	 * Verify hostname of server?
	 * 
	 * @return True to verify the hostname of the server
	 */
	public abstract boolean isVerifyHostname( );

}
