/*
 * Supplies the license path inside the configured config dir via readConfigDirLicense(false), or
 * null when that property is unset or empty.
 */
package org.velriren.ee.license.source;

import java.util.concurrent.Callable;

final class ConfigDirSupplier implements Callable {

	private final LicenseLoader owner;

	private ConfigDirSupplier(LicenseLoader owner) {
		this.owner = owner;
	}

	@Override
	public Object call() {
		return owner.readConfigDirLicense(false);
	}

	public static Callable of(LicenseLoader loader) {
		return new ConfigDirSupplier(loader);
	}
}
