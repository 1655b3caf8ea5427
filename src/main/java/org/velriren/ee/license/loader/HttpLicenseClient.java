/*
 * Performs a GET asking for JSON and returns the body as UTF-8 text, opening the connection
 * through SSLManager with proxy-aware settings. A non-200 status becomes an HttpStatusException
 * holding the server's message header. The catch turns every failure into a RuntimeException
 * naming the URL, and finally disconnects on both paths.
 */
package org.velriren.ee.license.loader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import libl.org.apache.commons.io.IOUtils;

import org.velriren.ee.commons.ssl.ConnectionSettings;
import org.velriren.ee.commons.ssl.HdivHttpConnection;
import org.velriren.ee.commons.ssl.SSLManager;

/**
 * Fetches license data from a remote server via HTTP
 */
public class HttpLicenseClient implements LicenseClient {


	@Override
	public String fetch(String url, String proxyUrl) {
		HdivHttpConnection conn = null;
		try {
			conn = openConnection(url, proxyUrl);

			// Redirects and every other non-200 status also fail here; the header text, or a
			// default, becomes the start of the final error message.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				String message = conn.getHeaderField("hdivMsg");
				if (message == null) {
					message = "Can`t connect to licensing ";
				}
				throw new HttpStatusException(conn.getResponseCode(), message);
			}
			try (InputStream isFile = conn.getInputStream()) {
				return IOUtils.toString(isFile, "UTF-8");
			}
		} catch (Exception e) {
			String extraMessage = "";
			String startMessage = "Can`t connect to licensing ";
			if (e instanceof HttpStatusException) {
				startMessage = ((HttpStatusException) e).getResponseMessage();
				extraMessage = " HTTP error code: " + ((HttpStatusException) e).getStatusCode();
			}
			StringBuilder sb = new StringBuilder(startMessage);

			// conn stays null only when openConnection threw, so the message then names both
			// target and proxy URLs; for example status 403 with header "Denied " gives "Denied "
			// plus the URL plus " HTTP error code: 403".
			if (conn != null) {
				sb.append(conn.getURL());
			} else {
				sb.append(url).append(" | ").append(proxyUrl);
			}
			sb.append(extraMessage);
			throw new RuntimeException(sb.toString(), e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static HdivHttpConnection openConnection(String url, String proxyUrl) throws IOException {
		ConnectionSettings.Builder builder = ConnectionSettings.builder().proxyAware().httpProxyUrl(proxyUrl).consoleAware();

		final HdivHttpConnection conn = SSLManager.INSTANCE.openHttpConnection(url, builder.build());
		// Both values are milliseconds; an expired timeout throws, and fetch wraps it like any
		// other failure.
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(8000);
		conn.setRequestMethod("GET");
		conn.setRequestProperty("Accept", "application/json");
		return conn;
	}

	/**
	 * Fetch process exception to throw
	 */
	private static class HttpStatusException extends RuntimeException {

		private static final long SERIAL_VERSION_UID = -1991730115378454224L;

		private final int statusCode;
		private final String message;

		HttpStatusException(int statusCode, String message) {
			super("Bad response code from licensing : " + statusCode);
			this.statusCode = statusCode;
			this.message = message;
		}

		int getStatusCode() {
			return statusCode;
		}

		String getResponseMessage() {
			return message;
		}

	}


}
