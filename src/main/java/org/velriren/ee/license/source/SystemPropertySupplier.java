/*
 * Returns the license data held in the system property named by LICENSE_DATA_PROPERTY, or null if
 * unset; read on every call, so later changes are seen.
 */
package org.velriren.ee.license.source;

import java.util.concurrent.Callable;

/**
 * Get the license from the System properties
 * 
 *
 */
final class SystemPropertySupplier implements Callable {
	private final static SystemPropertySupplier INSTANCE = new SystemPropertySupplier();

	private SystemPropertySupplier() {
		super();
	}

	@Override
	public Object call() {
		return System.getProperty(LicenseLoader.LICENSE_DATA_PROPERTY);
	}

	public static Callable getInstance() {
		return INSTANCE;
	}
}
