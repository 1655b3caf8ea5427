/*
 * detect first rejects anything shorter than 12 characters or failing the Luhn checksum. It then
 * tries each brand in declaration order and returns the first whose lengths and prefix ranges fit.
 * The first match wins, so a range added here must not overlap an earlier brand's ranges.
 */
package org.velriren.ee.commons;

/**
 * Card brands, identified by issuer prefix (IIN range) and number length. A number is accepted
 * only when it also passes the Luhn checksum.
 */
public enum CreditCardType {

    AMEX(new int[] { 15 }, new int[][] { { 34, 34 }, { 37, 37 } }),
    DINERS_CLUB(new int[] { 14, 16 }, new int[][] { { 300, 305 }, { 36, 36 }, { 38, 39 } }),
    DISCOVER(new int[] { 16, 19 }, new int[][] { { 6011, 6011 }, { 644, 649 }, { 65, 65 } }),
    JCB(new int[] { 16, 19 }, new int[][] { { 3528, 3589 } }),
    MASTERCARD(new int[] { 16 }, new int[][] { { 51, 55 }, { 2221, 2720 } }),
    VISA(new int[] { 13, 16, 19 }, new int[][] { { 4, 4 } });

    private final int[] lengths;

    /**
     * Inclusive prefix ranges; both bounds have the same number of digits.
     */
    private final int[][] prefixes;

    CreditCardType(int[] lengths, int[][] prefixes) {
        this.lengths = lengths;
        this.prefixes = prefixes;
    }

    private boolean matches(String digits) {
        boolean lengthOk = false;
        for (int length : lengths) {
            // lengths is scanned to the end rather than returning early; any equal entry sets the
            // flag.
            lengthOk |= digits.length() == length;
        }
        if (!lengthOk) {
            return false;
        }
        for (int[] range : prefixes) {
            // The prefix width comes from the lower bound's digit count. For {2221, 2720} the
            // first four digits are read, so a number starting "2300" gives 2300 and matches.
            // detect has already ensured at least 12 characters, so the substring never runs
            // short.
            int size = String.valueOf(range[0]).length();
            int prefix = Integer.parseInt(digits.substring(0, size));
            if (prefix >= range[0] && prefix <= range[1]) {
                return true;
            }
        }
        return false;
    }

    /**
     * The brand of a number made of digits only, or null when it has another character, fails the
     * Luhn check or matches no brand.
     */
    public static CreditCardType detect(String digits) {
        if (digits == null || digits.length() < 12 || !luhn(digits)) {
            return null;
        }
        for (CreditCardType type : values()) {
            if (type.matches(digits)) {
                return type;
            }
        }
        return null;
    }

    private static boolean luhn(String digits) {
        int sum = 0;
        boolean twice = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int d = StringUtils.asciiDigitToInt(digits.charAt(i));
            // A negative value is treated as a non-digit and fails the whole check.
            if (d < 0) {
                return false;
            }
            // Every second digit from the right is doubled, and a two-digit result is reduced by
            // 9. For "18", 8 counts as 8 and 1 doubles to 2, so the sum is 10, which passes.
            if (twice) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
            twice = !twice;
        }
        return sum % 10 == 0;
    }
}
