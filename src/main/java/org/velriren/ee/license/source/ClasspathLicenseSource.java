package org.velriren.ee.license.source;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import libl.org.apache.commons.io.IOUtils;

import org.velriren.ee.license.product.impl.LicenseReader;
import org.velriren.ee.license.product.impl.SignedLicense;
import org.velriren.ee.license.source.LicenseLoader.LicenseSourceType;
import org.velriren.ee.commons.ssl.JarUtils;

/**
 * Obtain from the classpath
 * 
 *
 */
public class ClasspathLicenseSource extends AbstractLicenseSource {
	static final String TEMP_LICENSE_NAME = "tempLicense";

	static final String FILE_EXTENSION = ".hdiv";

	static final String TEMP_FILE_NAME = TEMP_LICENSE_NAME + FILE_EXTENSION;

	protected ClasspathLicenseSource() {
		super(LicenseSourceType.CLASSPATH);
	}

	@Override
	SignedLicense loadFromSource() {
		SignedLicense signedLicense = null;

		// Test that classloader is available
		if (LicenseReader.class.getClassLoader() != null) {
			final LicenseReader reader = createLicenseReader();
			reader.setClasspathLookup(true);
			String licenseFile = "license";
			signedLicense = reader.read((Object) licenseFile);
		} else {
			try {
				final File file = extractEmbeddedLicense(JarUtils.getJarFullPath(LicenseReader.class));
				// The path is passed without ".hdiv" because the reader was set up with that
				// extension.
				signedLicense = parseLicense(pathWithoutExtension(file));
				file.delete();
			} catch (IOException ex) {
				// We will suppress this Exception
			}

		}
		return signedLicense;
	}

	/**
	 * Extract the embedded license to a temp file under the current folder,
	 * or next to the jar file if that fails.
	 *
	 * @param jarFilePath
	 */
	File extractEmbeddedLicense(String jarFilePath) throws IOException {
		File file = new File(jarFilePath);
		try (ZipFile zFile = new ZipFile(file)) {
			// The entry is "license.hdiv" at the jar root.
			ZipEntry zEntry = zFile.getEntry(LICENSE_NAME + FILE_EXTENSION);
			File tempLicense = new File(TEMP_FILE_NAME);

			// When the entry is absent nothing is written, and the working-directory temp path is
			// still returned.
			if (zEntry != null && !copyEntry(zFile, zEntry, tempLicense)) {
				// cannot write license to current folder,
				// we write the license to the path where jar file is located
				tempLicense = new File(file.getParent(), TEMP_FILE_NAME);
				copyEntry(zFile, zEntry, tempLicense);
			}

			return tempLicense;
		}
	}

	/**
	 * Returns false instead of throwing so the caller can retry next to the jar. A failure there
	 * is only traced.
	 */
	private boolean copyEntry(ZipFile zFile, ZipEntry zEntry, File fileToCopy) {
		try (InputStream inputStream = zFile.getInputStream(zEntry);
				OutputStream ouputStream = new FileOutputStream(fileToCopy)) {

			IOUtils.copy(inputStream, ouputStream);
			trace("License copied to " + fileToCopy.getAbsolutePath() + " isFile:" + fileToCopy.isFile());

			return true;
		} catch (Exception e) {
			trace("Cannot extract internal license:" + e.getMessage());
			return false;
		}
	}


}
