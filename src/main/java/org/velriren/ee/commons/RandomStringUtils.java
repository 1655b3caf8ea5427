/*
 * Builds random strings of ASCII letters from one shared SecureRandom.
 */
package org.velriren.ee.commons;

import java.security.SecureRandom;

public final class RandomStringUtils {

    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    private static final SecureRandom RANDOM = new SecureRandom();

    private RandomStringUtils() {
    }

    public static String randomAlphabetic(int count) {
        char[] chars = new char[count];
        for (int i = 0; i < count; i++) {
            // Each position is drawn uniformly from the 52 letters; a count of 0 gives "", and a
            // negative count fails at the array allocation.
            chars[i] = LETTERS.charAt(RANDOM.nextInt(LETTERS.length()));
        }
        return new String(chars);
    }
}
