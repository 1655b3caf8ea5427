/*
 * Turns an encoded license value back into its text by Base64 decoding and reading the bytes as
 * UTF-8. A value that is not Base64 yields null instead of an exception.
 */
package org.velriren.ee.license;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The encoded form of a license (system property, environment variable, thread local context,
 * central data): Base64 of its UTF-8 text.
 */
public final class LicenseEncoder {

	private LicenseEncoder() {
	}

	/**
	 * @return the license text, or null when the value is not Base64
	 */
	public static String decode(String encoded) {
		try {
			// The MIME decoder ignores line breaks and other characters outside the alphabet, so
			// wrapped values still decode, and trim removes surrounding whitespace first.
			return new String(Base64.getMimeDecoder().decode(encoded.trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
