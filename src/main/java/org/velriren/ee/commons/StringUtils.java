/*
 * Checks and edits plain Strings and String arrays, tolerating null where each method says so.
 * complyPCIDSS ties the PCI compliance setting to a card-number search.
 */
package org.velriren.ee.commons;

import java.util.Arrays;

import org.velriren.ee.commons.config.ConfigProperty;

public final class StringUtils {

    /**
     * What complyPCIDSS returns in place of a value holding a card number; callers compare with ==.
     */
    private static final String PCI_PROTECTION = "PCI Protection ***********************";

    private StringUtils() {
    }

    public static boolean hasLength(String s) {
        return s != null && s.length() > 0;
    }

    public static boolean hasText(String s) {
        // Whitespace is judged by Character.isWhitespace: "  \t" gives false, " a" gives true.
        if (s == null) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    public static String capitalize(String s) {
        if (!hasLength(s)) {
            return s;
        }
        // "name" becomes "Name"; null and "" are returned unchanged.
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Sorts the given array in place and returns it.
     */
    public static String[] sort(String... array) {
        // The caller's array is changed, not a copy; a null element makes the sort fail.
        Arrays.sort(array);
        return array;
    }

    public static String[] append(String[] first, String[] second) {
        // A new array holds first's elements, then second's; neither input changes.
        String[] result = new String[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    public static boolean endsWithAny(String[] suffixes, String s) {
        if (s == null) {
            return false;
        }
        // An empty suffix matches every non-null string.
        for (String suffix : suffixes) {
            if (s.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if an element of the array is a prefix of s.
     */
    public static boolean existPrefixWithinArray(String[] sorted, String s) {
        if (s == null) {
            return false;
        }
        // Every element is checked in turn, so the array's order does not change the result.
        for (String prefix : sorted) {
            if (s.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    public static int asciiDigitToInt(char c) {
        // Only '0' to '9' count: '7' gives 7, and every other character gives -1.
        return c >= '0' && c <= '9' ? c - '0' : -1;
    }

    /**
     * Replaces the first n characters with the filler.
     */
    public static String obfuscate(String s, int n, char filler) {
        if (s == null) {
            return null;
        }
        int count = Math.min(Math.max(n, 0), s.length());
        char[] chars = s.toCharArray();
        Arrays.fill(chars, 0, count, filler);
        return new String(chars);
    }

    /**
     * In PCI compliance mode, a value holding a card number is replaced by a fixed text.
     */
    public static String complyPCIDSS(String value) {
        // The fixed text is returned only when the setting is on and a card number is found;
        // otherwise the value comes back unchanged.
        if (ConfigProperty.PCI_COMPLIANCE.isEnabled() && CreditCards.findCreditCardNumber(value) != null) {
            return PCI_PROTECTION;
        }
        return value;
    }
}
