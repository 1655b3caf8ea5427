/*
 * Returns raw license data from the environment variable named by LICENSE_DATA_PROPERTY, or null
 * when unset; one shared instance serves every loader.
 */
package org.velriren.ee.license.source;

import java.util.concurrent.Callable;

/**
 * Get the license from the environment
 * 
 *
 */
final class EnvPropertySupplier implements Callable {

	private final static EnvPropertySupplier INSTANCE = new EnvPropertySupplier();

	private EnvPropertySupplier() {
		super();
	}

	@Override
	public Object call() {
		return System.getenv(LicenseLoader.LICENSE_DATA_PROPERTY);
	}

	public static Callable getInstance() {
		return INSTANCE;
	}
}
