/*
 * Supplies the license path in the config dir's parent via readConfigDirLicense(true); a dir
 * without a separator yields the config dir itself.
 */
package org.velriren.ee.license.source;

import java.util.concurrent.Callable;

final class ParentConfigDirSupplier implements Callable {

	private final LicenseLoader owner;

	private ParentConfigDirSupplier(LicenseLoader owner) {
		this.owner = owner;
	}

	@Override
	public Object call() {
		return owner.readConfigDirLicense(true);
	}

	public static Callable of(LicenseLoader loader) {
		return new ParentConfigDirSupplier(loader);
	}
}
