/*
 * Returns the license data of the context held by LicenseContextHolder, or null when no context is
 * set; as LicenseLoader's first source, a license parsed from it is used before any other source
 * is tried.
 */
package org.velriren.ee.license.source;

import java.util.concurrent.Callable;

import org.velriren.ee.license.LicenseContextHolder;

/**
 * Get the license data from the thread local license context
 * 
 *
 */
final class ThreadLocalLicenseSupplier implements Callable {

	private final static ThreadLocalLicenseSupplier INSTANCE = new ThreadLocalLicenseSupplier();

	private ThreadLocalLicenseSupplier() {
		super();
	}

	@Override
	public Object call() {
		return LicenseContextHolder.getContext() != null ? LicenseContextHolder.getContext().getLicenseData() : null;
	}

	public static Callable getInstance() {
		return INSTANCE;
	}
}
