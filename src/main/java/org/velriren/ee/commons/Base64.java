/*
 * Normalises arbitrary bytes into strict Base64 text and hands that to java.util.Base64. The
 * strict decoder therefore never sees URL-safe letters, padding in odd places or stray characters.
 */
package org.velriren.ee.commons;

/**
 * Lenient Base64 decoding: accepts the standard and the URL-safe alphabet, ignores other
 * characters and missing padding.
 */
public final class Base64 {

    private Base64() {
    }

    public static byte[] decodeBase64(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length + 3);
        for (byte b : data) {
            // Each byte is read as a Latin-1 character, and any byte outside the kept alphabet,
            // '=' included, is dropped.
            char c = (char) (b & 0xFF);
            if (c == '-') {
                c = '+';
            } else if (c == '_') {
                c = '/';
            }
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '+' || c == '/') {
                sb.append(c);
            }
        }
        if (sb.length() % 4 == 1) {
            // a single trailing character carries no whole byte
            sb.setLength(sb.length() - 1);
        }
        // Padding is rebuilt from the count: 2 leftover characters get "==" and 3 get "=". So "QQ"
        // becomes "QQ==" and decodes to one byte.
        while (sb.length() % 4 != 0) {
            sb.append('=');
        }
        return java.util.Base64.getDecoder().decode(sb.toString());
    }
}
