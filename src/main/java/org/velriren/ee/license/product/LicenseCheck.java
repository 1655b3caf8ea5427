/*
 * Runs one license check in a fixed order. It loads the trusted RSA keys, then reads the local
 * license with the context bound to the thread. It stores that license and its server name in the
 * context, and then reads the remote license with the same context. Each license is dropped unless
 * verify finds it signed by a loaded key, and the remote one wins when both pass. The result wraps
 * whatever survives, even null, so callers test isLicenseLoaded.
 */
package org.velriren.ee.license.product;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import libl.org.slf4j.Logger;
import libl.org.slf4j.LoggerFactory;

import org.velriren.ee.license.LicenseCheckContext;
import org.velriren.ee.license.LicenseContextHolder;
import org.velriren.ee.license.ProductLicense;
import org.velriren.ee.license.loader.RemoteLicenseReader;
import org.velriren.ee.license.product.impl.SignedLicense;
import org.velriren.ee.license.source.LicenseLoader;

/**
 * Runs a license check: the local sources ({@link LicenseLoader}), then the remote ones
 * ({@link RemoteLicenseReader}). Only a license signed by one of the trusted public keys counts;
 * the keys are read from the built-in resource {@value #TRUSTED_KEYS} (one Base64 X.509 RSA public
 * key a line) and from nowhere else.
 */
public final class LicenseCheck {

	static final String TRUSTED_KEYS = "/org/velriren/ee/license/trusted-keys";

	private static final Logger LOG = LoggerFactory.getLogger(LicenseCheck.class);

	private LicenseCheck() {
	}

	/**
	 * @return the license in force, not loaded when no source has a verified license
	 * @throws Exception if the check cannot run
	 */
	public static ProductLicense check(LicenseCheckContext context) throws Exception {
		final List<PublicKey> keys = readTrustedKeys();

		final SignedLicense local;
		// Binding the context lets the local sources reach it. Clearing it in finally keeps it
		// from lingering on this thread, even when loading throws.
		LicenseContextHolder.setContext(context);
		try {
			local = verify(new LicenseLoader().load(), keys, "local");
		} finally {
			LicenseContextHolder.clearContext();
		}
		// Set before the remote read, which receives this same context.
		context.setLicense(local);
		context.setServerName(local != null ? local.get("server") : null);

		final SignedLicense remote = verify(RemoteLicenseReader.readLicense(context), keys, "remote");
		final SignedLicense license = remote != null ? remote : local;
		// Central data is passed only with a remote license, so a local license falls back to its
		// own apps list.
		return new ProductLicense(license, remote != null ? context.getCentralData() : null,
				context.getProperties().get(LicenseCheckContext.PropertyName.SERVER_UUID.getPropertyName()));
	}

	private static SignedLicense verify(SignedLicense license, List<PublicKey> keys, String source) {
		if (license == null || license.isSignedBy(keys)) {
			return license;
		}
		// With no keys loaded, even a signed license is refused, and the log gives that reason
		// first.
		String reason = keys.isEmpty() ? "no trusted public key is built in" : !license.isSigned() ? "it is not signed"
				: "its signature does not match a trusted key";
		LOG.error("Refusing the " + source + " license: " + reason);
		return null;
	}

	private static List<PublicKey> readTrustedKeys() throws Exception {
		final List<PublicKey> keys = new ArrayList<PublicKey>();
		// A missing resource leaves the list empty, so every license is then refused; a malformed
		// key line throws out of check.
		try (InputStream in = LicenseCheck.class.getResourceAsStream(TRUSTED_KEYS)) {
			if (in != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					if (line.trim().length() != 0) {
						// Each non-blank line, trimmed, must be Base64 of an X.509-encoded RSA
						// key.
						keys.add(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(line.trim()))));
					}
				}
			}
		}
		return keys;
	}
}
