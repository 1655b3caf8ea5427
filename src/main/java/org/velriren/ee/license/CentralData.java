/*
 * Parses the answer text into a Jackson tree once, in the constructor, and reads fields from it on
 * demand. The license is decoded and verified only when getSignedLicense runs, and apps and
 * servers are turned into small ordered sets.
 */
package org.velriren.ee.license;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.velriren.ee.license.product.impl.LicenseReader;
import org.velriren.ee.license.product.impl.SignedLicense;

/**
 * The answer of the console or the licensing server to a license check, kept in the temp folder
 * between checks. JSON: <code>{"license":"&lt;encoded license&gt;","apps":[...],"servers":[...]}</code>,
 * where <code>apps</code> and <code>servers</code> (optional) are the application names and server
 * UUIDs the license is in use for.
 */
public class CentralData {

	private final JsonNode data;

	public CentralData(String body) throws Exception {
		data = new ObjectMapper().readTree(body);
		// Anything other than a JSON object, such as an array or a blank body, is refused here;
		// malformed JSON has already failed in readTree.
		if (data == null || !data.isObject()) {
			throw new IllegalArgumentException("Central data is not a JSON object");
		}
	}

	/**
	 * @return the license of a server answer, or null if it holds none
	 * @throws Exception if the answer cannot be parsed
	 */
	public static SignedLicense checkData(String body) throws Exception {
		return new CentralData(body).getSignedLicense();
	}

	public SignedLicense getSignedLicense() throws Exception {
		JsonNode license = data.get("license");
		// A missing or non-text license gives null; decoding or reading errors propagate to the
		// caller.
		return license == null || !license.isTextual() ? null : new LicenseReader().read(LicenseEncoder.decode(license.asText()));
	}

	public Set<String> getApps() {
		return values("apps");
	}

	public Set<String> getServers() {
		return values("servers");
	}

	private Set<String> values(String name) {
		Set<String> values = new LinkedHashSet<String>();
		JsonNode node = data.get(name);
		if (node != null) {
			// An array yields its elements and a scalar yields nothing; a missing field gives an
			// empty set, and repeated entries collapse in first-seen order.
			for (JsonNode value : node) {
				values.add(value.asText());
			}
		}
		return Collections.unmodifiableSet(values);
	}
}
