package org.velriren.ee.license.source;

import java.io.File;

import libl.org.slf4j.Logger;
import libl.org.slf4j.LoggerFactory;

import org.velriren.ee.license.product.impl.LicenseReader;
import org.velriren.ee.license.product.impl.SignedLicense;
import org.velriren.ee.license.source.LicenseLoader.LicenseSourceType;

/**
 * Obtain the {@link SignedLicense} from a source:
 * CLASSPATH, SYSTEM PROPERTY, ENV VARIABLE, FILE
 * 
 *
 */
public abstract class AbstractLicenseSource {

	public static final String FILE_EXTENSION = ".hdiv";

	public static final String LICENSE_NAME = "license";

	protected static final String TRACE_PROPERTY = "trace.license.information";

	protected static final String HDIV_TRACE_PROPERTY = "hdiv." + TRACE_PROPERTY;

	protected static final Logger LOG = LoggerFactory.getLogger(AbstractLicenseSource.class);

	/**
	 * Null for the last source in the chain; LicenseLoader.chain sets it.
	 */
	AbstractLicenseSource next = null;

	private final LicenseSourceType type;

	protected AbstractLicenseSource(LicenseSourceType type) {
		this.type = type;
	}

	/**
	 * Chain a new {@link AbstractLicenseSource}
	 * 
	 * @param source
	 */
	public void setNext(AbstractLicenseSource source) {
		this.next = source;
	}

	/**
	 * Create a license file reader
	 * 
	 * @return
	 */
	protected LicenseReader createLicenseReader() {
		final LicenseReader reader = new LicenseReader();
		// Sources read files by default; only the classpath source turns lookup on.
		reader.setClasspathLookup(false);
		reader.setExtension(FILE_EXTENSION);
		return reader;
	}


	/**
	 * Returns the absolute path of the provided file minus the file
	 * extension
	 * 
	 * @param file
	 * @return
	 */
	String pathWithoutExtension(File file) {
		String source = file.getAbsolutePath();
		// Strips the last five characters without checking them. Example: "/tmp/license.hdiv"
		// gives "/tmp/license".
		return source.substring(0, source.length() - FILE_EXTENSION.length());
	}

	protected SignedLicense parseLicense(String licenseSource) {
		SignedLicense license = null;

		if (licenseSource != null) {
			// The cast binds the call to read(Object). A null source skips reading and returns
			// null.
			license = createLicenseReader().read((Object) licenseSource);
		}
		return license;
	}

	/**
	 * Trace data
	 * 
	 * @param message
	 */
	protected void trace(String message) {
		// Boolean.getBoolean reads a system property, so trace lines are logged only when
		// trace.license.information or hdiv.trace.license.information is "true".
		if (Boolean.getBoolean(TRACE_PROPERTY) || Boolean.getBoolean(HDIV_TRACE_PROPERTY))
			LOG.info(message);
	}

	/**
	 * Fall back to the next source when no license was found
	 * @param license
	 * @return
	 */
	protected SignedLicense withFallback(SignedLicense license) {
		// Each source calls the next, so the first non-null result wins and later sources are
		// never read.
		if (license == null && next != null) {
			return next.readLicense();
		}
		
		if (license != null) {
			trace("Returning licensing from:" + type);
		}

		return license;
	}

	/**
	 * Read the license from the source
	 * 
	 * @return
	 */
	public final SignedLicense readLicense() {
		// Final so every source keeps the same trace-then-fallback order.
		trace("Looking for the license in " + type + "...");
		return withFallback(loadFromSource());
	}

	/**
	 * Obtain the {@link SignedLicense} for a specific source
	 * 
	 * @return
	 */
	abstract SignedLicense loadFromSource();
}
