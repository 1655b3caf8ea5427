package org.velriren.ee.license.source;

import java.util.concurrent.Callable;

import org.velriren.ee.license.product.impl.SignedLicense;

/**
 * Obtain the {@link SignedLicense} from a source (directory)
 * determined by the file name.
 * 
 *
 */
public class ConfigFileLicenseSource extends CallableLicenseSource {


	public ConfigFileLicenseSource(LicenseLoader.LicenseSourceType type, Callable<String> supplier) {
		super(type, supplier);
	}

	@Override
	public SignedLicense loadFromSource() {
		// The supplier yields a file path rather than license data. It is passed to the reader
		// without decoding.
		return parseLicense(callSupplier());
	}
}
