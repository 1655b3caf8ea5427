/*
 * Collects the state of one license check. Properties are added in order for the caller to send,
 * the local license supplies the token and the online flag, and the last server answer lives in a
 * fixed file in java.io.tmpdir. Nothing here is synchronized.
 */
package org.velriren.ee.license;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.velriren.ee.license.loader.HttpLicenseClient;
import org.velriren.ee.license.loader.LicenseClient;
import org.velriren.ee.license.product.impl.SignedLicense;

/**
 * What one license check sends and keeps: the properties sent to the license servers, the
 * verified local license, the license data for the thread local source and the last server answer
 * (central data, in a file of the temp folder).
 */
public class LicenseCheckContext {

	/**
	 * System property that skips the console and the licensing server (the stored answer is still
	 * read)
	 */
	static final String REMOTE_CHECK_DISABLED_PROPERTY = "hdiv.license.remote.check.disabled";

	static final String CENTRAL_DATA_FILE = "hdivLicenseCentralData.json";

	public enum PropertyName {
		APP, REQUEST, VERSION, EMAIL, FIRST, SERVER, SERVER_UUID;

		public String getPropertyName() {
			// The lower-cased constant names are the property names, so SERVER_UUID is sent as
			// server_uuid.
			return name().toLowerCase();
		}
	}

	/**
	 * The token falls back to this id when no license is set or the license has no token.
	 */
	private final String id;

	/**
	 * Keeps insertion order; adding an existing name replaces its value but keeps its first
	 * position.
	 */
	private final Map<String, String> properties = new LinkedHashMap<String, String>();

	private int numInstances;

	private SignedLicense license;

	private String licenseData;

	public LicenseCheckContext(String id) {
		this.id = id;
	}

	/**
	 * Called once per check, before the remote read, with the server name the license names (null
	 * if none)
	 */
	public void setServerName(String serverName) {
		addProperty(PropertyName.SERVER, serverName);
	}

	/**
	 * Null values are not sent
	 */
	public void addProperty(String name, String value) {
		if (value != null) {
			// A null never removes a value added earlier under the same name.
			properties.put(name, value);
		}
	}

	public void addProperty(PropertyName name, String value) {
		addProperty(name.getPropertyName(), value);
	}

	public Map<String, String> getProperties() {
		return Collections.unmodifiableMap(properties);
	}

	public int getNumInstances() {
		return numInstances;
	}

	public void setNumInstances(int numInstances) {
		this.numInstances = numInstances;
	}

	/**
	 * Sets the verified local license, which gives the token and the online flag
	 */
	public void setLicense(SignedLicense license) {
		this.license = license;
	}

	public String getToken() {
		return license != null && license.getToken() != null ? license.getToken() : id;
	}

	public boolean isOnlineLicense() {
		return license != null && license.isOnlineLicense();
	}

	public boolean isRemoteCheckDisabled() {
		// True only when the system property is set to "true" in any case; it is read on every
		// call, so it can change while running.
		return Boolean.getBoolean(REMOTE_CHECK_DISABLED_PROPERTY);
	}

	public String getLicenseData() {
		return licenseData;
	}

	/**
	 * @param licenseData encoded license, read first by the license loader
	 */
	public void setLicenseData(String licenseData) {
		this.licenseData = licenseData;
	}

	public LicenseClient getRemoteClient() {
		return new HttpLicenseClient();
	}

	private static File centralDataFile() {
		// The file has a fixed name in the temp folder, so every JVM with the same java.io.tmpdir
		// reads and overwrites the same answer.
		return new File(System.getProperty("java.io.tmpdir"), CENTRAL_DATA_FILE);
	}

	/**
	 * @return the last server answer stored, null if none or unreadable
	 */
	public CentralData getCentralData() {
		File file = centralDataFile();
		if (!file.isFile()) {
			return null;
		}
		try {
			return new CentralData(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		} catch (Exception e) {
			// Read errors and parse errors alike count as no stored answer.
			return null;
		}
	}

	public void setCentralData(String centralData) {
		try {
			// Replaces any earlier file and stores the text without checking it, so an answer that
			// is not a JSON object later reads back as null.
			Files.write(centralDataFile().toPath(), centralData.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException("Cannot store the license central data", e);
		}
	}
}
