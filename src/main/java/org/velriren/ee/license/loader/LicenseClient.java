package org.velriren.ee.license.loader;

/**
 * Fetches from a given URL
 */
public interface LicenseClient {

	/**
	 * Fetch the content from url
	 * @param url
	 * @param proxyUrl proxy url used by the connection
	 * @return the response body
	 */
	public String fetch(String url, String proxyUrl);

}
