/*
 * Forwards to commons-text WordUtils.wrap with the same four arguments; the private constructor
 * keeps the class from being instantiated.
 */
package org.velriren.ee.devtool.util;

/**
 * Word wrapping of the devtool texts, handed on to commons-text.
 */
public class WordUtils {

	private WordUtils() {
		// no-op
	}

	public static String wrap(String str, int wrapLength, String newLineStr, boolean wrapLongWords) {
		return org.apache.commons.text.WordUtils.wrap(str, wrapLength, newLineStr, wrapLongWords);
	}
}
