package org.velriren.ee.license.source;

import java.util.concurrent.Callable;

import org.velriren.ee.license.source.LicenseLoader.LicenseSourceType;

/**
 * Allow to obtain the {@link SignedLicense} from a callable source (directory, properties, etc).
 * 
 *
 */
public abstract class CallableLicenseSource extends AbstractLicenseSource {
	private final Callable<String> supplier;

	protected CallableLicenseSource(LicenseSourceType type, Callable<String> supplier) {
		super(type);
		this.supplier = supplier;
	}

	/**
	 * Any supplier exception is treated like an absent value and returns null, so one failing
	 * source never stops the chain.
	 */
	protected String callSupplier() {
		String source = null;
		try {
			source = supplier.call();
		} catch (Exception ex) {
			// Suppress error
		}
		return source;
	}

}
