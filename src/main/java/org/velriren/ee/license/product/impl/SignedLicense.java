/*
 * Parses license text into an ordered key/value map and rebuilds the text that was signed from the
 * kept lines, so verification checks normalized content rather than the raw file. Comments, lines
 * without '=' and the signature line are left out of the signed text. isSignedBy then tries each
 * key in turn with SHA256withRSA until one verifies.
 */
package org.velriren.ee.license.product.impl;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A license as read from a source: <code>key=value</code> lines plus one
 * <code>signature=</code> line holding the Base64 SHA256withRSA signature of the other lines
 * (each trimmed and ended with '\n', blank lines and '#' comments left out).
 */
public final class SignedLicense {

	static final String SIGNATURE = "signature";

	private static final String ALGORITHM = "SHA256withRSA";

	private final Map<String, String> values;

	private final String signedText;

	private final String signature;

	private SignedLicense(Map<String, String> values, String signedText, String signature) {
		this.values = Collections.unmodifiableMap(values);
		this.signedText = signedText;
		this.signature = signature;
	}

	/**
	 * Parses the license text
	 * 
	 * @return the license, or null when the text holds no <code>key=value</code> line
	 */
	static SignedLicense parse(String content) {
		final Map<String, String> values = new LinkedHashMap<String, String>();
		final StringBuilder signed = new StringBuilder();
		String signature = null;
		// Accepts \n, \r\n and a lone \r as line ends.
		for (String line : content.split("\r?\n|\r")) {
			line = line.trim();
			int pos = line.indexOf('=');
			// pos <= 0 drops lines without '=' and lines starting with it, such as "=x".
			if (line.startsWith("#") || pos <= 0) {
				continue;
			}
			String key = line.substring(0, pos).trim();
			String value = line.substring(pos + 1).trim();
			// A later signature line replaces an earlier one. A repeated key keeps its last value
			// in the map, but both of its lines enter the signed text.
			if (SIGNATURE.equals(key)) {
				signature = value;
			} else {
				values.put(key, value);
				// The whole trimmed line is appended rather than a rebuilt key=value, so spacing
				// around '=' is part of what is signed: "a = 1" and "a=1" give different signed
				// text.
				signed.append(line).append('\n');
			}
		}
		return values.isEmpty() ? null : new SignedLicense(values, signed.toString(), signature);
	}

	public String get(String key) {
		return values.get(key);
	}

	public String getToken() {
		return get("token");
	}

	public boolean isOnlineLicense() {
		// parseBoolean is true only for "true" in any case; a missing key or other text gives
		// false.
		return Boolean.parseBoolean(get("online"));
	}

	public boolean isSigned() {
		return signature != null && signature.length() != 0;
	}

	/**
	 * True only when the signature verifies with one of the given keys
	 */
	public boolean isSignedBy(Collection<PublicKey> keys) {
		if (!isSigned()) {
			return false;
		}
		for (PublicKey key : keys) {
			try {
				Signature verifier = Signature.getInstance(ALGORITHM);
				verifier.initVerify(key);
				verifier.update(signedText.getBytes(StandardCharsets.UTF_8));
				// The signature is decoded per key. A false result or any exception moves on to
				// the next key.
				if (verifier.verify(Base64.getMimeDecoder().decode(signature))) {
					return true;
				}
			} catch (Exception e) {
				// Malformed signature or unusable key: not signed by this key
			}
		}
		return false;
	}
}
