/*
 * Finds a signed license by trying the console server when its URL property is set, then the
 * licensing server for online licenses, then the CentralData stored on the context. Both remote
 * tries are skipped when the context disables remote checks. Each remote try goes through
 * fetchFromServer, which logs any failure and returns null so the next option runs.
 */
package org.velriren.ee.license.loader;

import java.util.Map;

import libl.org.slf4j.Logger;
import libl.org.slf4j.LoggerFactory;

import org.velriren.ee.license.CentralData;
import org.velriren.ee.license.LicenseCheckContext;
import org.velriren.ee.license.product.impl.SignedLicense;

/**
 * Searches for a signed remote license (in the server or in the stored central data)
 */
public class RemoteLicenseReader {

	private static final String LICENSING_URL = System.getProperty("hdiv.licensing.url","https://licensing.example/enterprise-license-admin");

	/**
	 * Null when neither property is set, which skips the console server entirely.
	 */
	public static final String CONSOLE_URL = getPropertyWithFallback("hdiv-console-url", "hdiv.console.url");

	private static final Logger logger = LoggerFactory.getLogger(RemoteLicenseReader.class);

	private RemoteLicenseReader() {
	}

	// the first property takes precedence over the second one
	private static String getPropertyWithFallback(final String oldProperty, final String newProperty) {

		// The first name wins: when both properties are set, the second is never read.
		if (oldProperty != null) {
			final String oldValue = System.getProperty(oldProperty, null);
			if (oldValue != null) {
				return oldValue;
			}
		}

		return System.getProperty(newProperty);
	}



	public static SignedLicense readLicense(LicenseCheckContext context) {
		SignedLicense license = null;

		//Check if the remote store is disabled
		if (!context.isRemoteCheckDisabled()) {
			//Option A. Connect against the console server
			if (CONSOLE_URL != null) {
				logger.debug("Reading license from console server.");
				license = fetchFromServer(CONSOLE_URL, context);
			}
			// Option B.Connect against the licensing server
			if ((license == null) && context.isOnlineLicense()) {
				logger.debug("Reading license from licensing server.");
				license = fetchFromServer(LICENSING_URL, context);
				// Reaching here with a console URL means the console fetch returned null.
				if (license != null && CONSOLE_URL != null) {
					logger.error("Connected through licensing server, console may be down");
				}
			}
		}
		//Option C. Temporary folder
		if (license == null) {
			CentralData cd = context.getCentralData();
			if (cd != null) {
				try {
					// A failure here is only logged, so the method may still return null.
					license = cd.getSignedLicense();
				} catch (Exception e) {
					logger.error("Error reading license from temp folder. {}", e.toString());
				}
			}

		}
		return license;
	}


	public static SignedLicense fetchFromServer(String url, LicenseCheckContext context) {
		String uriTpl = null;
		try {
			logger.debug("Checking license:{}", url);
			String licensePath = url + "/api/license/check";
			// For example token "t", 2 instances and an online license give
			// "?token=t&numInstances=2&onlineLicense=true"; each context property is then appended
			// with its key lowercased and its value unencoded.
			String params = "?token=" + context.getToken() + "&numInstances=" + context.getNumInstances() + "&onlineLicense=" + context.isOnlineLicense();
			for (Map.Entry<String, String> e : context.getProperties().entrySet()) {
				params += "&" + e.getKey().toLowerCase() + "=" + e.getValue();
			}
			licensePath += params;

			// Proxy url used by the connection
			String licenseProxyPath = "http://proxy.example/proxy/uritemplate/check" + params + "&_url=" + LICENSING_URL + "/api/license/";
			// The same query string is also sent to the proxy template, which carries the
			// licensing URL in its _url parameter.
			uriTpl = context.getRemoteClient().fetch(licensePath, licenseProxyPath);
		} catch (Exception e) {
			logger.error("Can`t fetch license from server: {}", e.getMessage());
			return null;
		}
		try {

			SignedLicense license = CentralData.checkData(uriTpl);
			if (license != null) {
				// The raw response is stored on the context only when it parses to a license.
				context.setCentralData(uriTpl);
			}
			return license;
		} catch (Exception e) {
			logger.error("Can`t parse licensing server response", e);
			return null;
		}
	}

}
