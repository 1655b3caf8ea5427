package org.velriren.ee.license.source;

import java.io.File;

import org.velriren.ee.license.product.impl.SignedLicense;

/**
 * Loads a signed license.
 * 
 * Configured sources (from top to bottom).
 * <ol>
 * <li>Thread local license context.</li>
 * <li>Config dir (declared through the system property hdiv.config.dir), file named 'license'.</li>
 * <li>Parent folder of the config dir, file named 'license'.</li>
 * <li>Searched for as classpath resource named 'license' and '.hdiv' extension</li>
 * <li>On the project folder.</li>
 * <li>On the lib folder.</li>
 * <li>System property with name hdiv.license.data</li>
 * <li>Environment variable with name hdiv.license.data</li>
 * </ol>
 */
public class LicenseLoader {

	static final String LICENSE_DATA_PROPERTY = "hdiv.license.data";

	public static final String CONFIG_DIR_PROPERTY = "hdiv.config.dir";

	/**
	 * The order of these constants is not the lookup order. The chain built in the constructor
	 * decides that, and the values only name sources in trace messages.
	 */
	enum LicenseSourceType {
		CONFIG_DIR, PARENT_CONFIG_DIR, CLASSPATH, CURRENT_DIR, CURRENT_DIR_LIB, SYSTEM_PROPERTY, ENV_PROPERTY, THREAD_LOCAL;
	}

	private final AbstractLicenseSource sourceChain;

	public LicenseLoader() {
		// An empty prefix makes the project and lib paths relative to the working directory, as
		// "license" and "lib/license".
		this("");
	}

	/**
	 * Search for license
	 * 
	 * @param extraPath prefix of the project and lib folder paths
	 */
	public LicenseLoader(String extraPath) {
		// Define sources
		sourceChain = chain(new ConfiguredLicenseSource(LicenseSourceType.THREAD_LOCAL, ThreadLocalLicenseSupplier.getInstance()),
				new ConfigFileLicenseSource(LicenseSourceType.CONFIG_DIR, ConfigDirSupplier.of(this)), new ConfigFileLicenseSource(LicenseSourceType.PARENT_CONFIG_DIR,
						ParentConfigDirSupplier.of(this)), new ClasspathLicenseSource(),
				new ConfigFileLicenseSource(LicenseSourceType.CURRENT_DIR, CurrentDirSupplier.of(extraPath)),
				new ConfigFileLicenseSource(LicenseSourceType.CURRENT_DIR_LIB, CurrentDirLibSupplier.of(extraPath)),
				new ConfiguredLicenseSource(LicenseSourceType.SYSTEM_PROPERTY, SystemPropertySupplier.getInstance()),
				new ConfiguredLicenseSource(LicenseSourceType.ENV_PROPERTY, EnvPropertySupplier.getInstance()));

	}

	/**
	 * Links each source to the one after it, so a source that yields null hands over to the next.
	 * The last one keeps next null. At least one source is required, or sources[0] throws.
	 */
	private AbstractLicenseSource chain(AbstractLicenseSource... sources) {
		for (int i = 0; i < sources.length - 1; i++)
			sources[i].setNext(sources[i + 1]);
		return sources[0];
	}

	/**
	 * Load the signed license
	 * 
	 * @return the license, or null if no source provides one
	 */
	public SignedLicense load() {
		return sourceChain.readLicense();
	}

	/**
	 * Resolve the license path inside the config dir (or its parent folder)
	 * 
	 * @return the absolute license path, or null if the config dir is not set
	 */
	String readConfigDirLicense(boolean parent) {
		// The property is read on every call, so a change made after construction is seen by later
		// loads.
		final String configDir = System.getProperty(CONFIG_DIR_PROPERTY);
		String path = null;
		if ((configDir != null) && (configDir.length() != 0)) {
			int pos;
			// The parent is used only when the dir contains the platform separator; otherwise the
			// config dir itself is used. Example: "/opt/app/conf" gives "/opt/app/license", but
			// "/opt/app/conf/" gives "/opt/app/conf/license".
			if (parent && ((pos = configDir.lastIndexOf(File.separator)) != -1)) {
				path = new File(configDir.substring(0, pos), AbstractLicenseSource.LICENSE_NAME).getAbsolutePath();
			} else {
				path = new File(configDir, AbstractLicenseSource.LICENSE_NAME).getAbsolutePath();
			}
		}
		return path;
	}

}
