/*
 * Supplies the path prefix plus "lib/license"; with an empty prefix this is a relative path
 * resolved against the working directory.
 */
package org.velriren.ee.license.source;

import java.util.concurrent.Callable;

final class CurrentDirLibSupplier implements Callable {

	private final String path;

	private CurrentDirLibSupplier(String path) {
		this.path = path;
	}

	@Override
	public Object call() {
		return path + "lib/" + AbstractLicenseSource.LICENSE_NAME;
	}

	public static Callable of(String path) {
		return new CurrentDirLibSupplier(path);
	}
}
