/*
 * Supplies the path prefix followed by the license name; "app/" gives "app/license", as no
 * separator is inserted.
 */
package org.velriren.ee.license.source;

import java.util.concurrent.Callable;

final class CurrentDirSupplier implements Callable {

	private final String path;

	private CurrentDirSupplier(String path) {
		this.path = path;
	}

	@Override
	public Object call() {
		return path + AbstractLicenseSource.LICENSE_NAME;
	}

	public static Callable of(String path) {
		return new CurrentDirSupplier(path);
	}
}
