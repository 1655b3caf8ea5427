/*
 * Reads license text from a Callable, decodes it with LicenseEncoder and parses it into a
 * SignedLicense.
 */
package org.velriren.ee.license.source;

import java.util.concurrent.Callable;

import org.velriren.ee.license.LicenseEncoder;
import org.velriren.ee.license.product.impl.SignedLicense;
import org.velriren.ee.license.source.LicenseLoader.LicenseSourceType;

/**
 * Obtain the {@link SignedLicense} from a configured (system property, 
 * environment variable, etc) source.
 * 
 *
 */
public class ConfiguredLicenseSource extends CallableLicenseSource {

	protected ConfiguredLicenseSource(LicenseSourceType type, Callable<String> supplier) {
		super(type, supplier);
	}

	@Override
	SignedLicense loadFromSource() {
		String licenseSourceData = callSupplier();
		SignedLicense license = null;
		// Null from the supplier, including a supplier that threw, skips decoding and lets the
		// chain try its next source.
		if (licenseSourceData != null) {
			license = createLicenseReader().read(LicenseEncoder.decode(licenseSourceData));
		}
		return license;
	}
}
