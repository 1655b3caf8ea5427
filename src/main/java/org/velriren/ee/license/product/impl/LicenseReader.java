/*
 * Loads license text from the classpath or the file system, depending on a flag set beforehand,
 * and hands it to SignedLicense.parse. Missing, unreadable and non-license input all end as null,
 * so callers need only one check.
 */
package org.velriren.ee.license.product.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import libl.org.apache.commons.io.IOUtils;

/**
 * Reads a {@link SignedLicense} from a file, a classpath resource or its text
 */
public class LicenseReader {

	private boolean classpathLookup = false;

	private String extension = "";

	public void setClasspathLookup(boolean classpathLookup) {
		this.classpathLookup = classpathLookup;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	/**
	 * Reads the license named <code>name</code> plus the extension: a classpath resource (through
	 * this class's loader) when classpath lookup is on, a file otherwise.
	 * 
	 * @return the license, or null when it is absent, unreadable or holds no license
	 */
	public SignedLicense read(Object name) {
		// The name is joined by string concatenation, so any object works, and a null name becomes
		// "null" plus the extension.
		final String path = name + extension;
		// try-with-resources skips closing when the stream is null, so an absent resource or file
		// falls through to the null result.
		try (InputStream in = classpathLookup ? LicenseReader.class.getClassLoader().getResourceAsStream(path) : open(new File(path))) {
			return in == null ? null : read(IOUtils.toString(in, "UTF-8"));
		} catch (IOException e) {
			return null;
		}
	}

	private static InputStream open(File file) throws IOException {
		// A directory or missing path gives null, so it is treated like an absent classpath
		// resource.
		return file.isFile() ? new FileInputStream(file) : null;
	}

	/**
	 * Parses the license text
	 * 
	 * @return the license, or null when there is no text or it holds no license
	 */
	public SignedLicense read(String content) {
		return content == null ? null : SignedLicense.parse(content);
	}
}
