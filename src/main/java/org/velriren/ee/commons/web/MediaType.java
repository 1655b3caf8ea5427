/*
 * Parses a Content-Type value into a lower-cased type and subtype plus the raw charset text. The
 * charset is resolved to a Charset only when getCharSet is called, so an unknown name never makes
 * parsing fail.
 */
package org.velriren.ee.commons.web;

import java.nio.charset.Charset;
import java.util.Locale;

/**
 * A parsed Content-Type value: type, subtype and the charset parameter.
 */
public class MediaType {

    /**
     * These constants carry no charset, so getCharSet returns null for them.
     */
    public static final MediaType IMAGE_PNG = new MediaType("image", "png", null);

    public static final MediaType IMAGE_GIF = new MediaType("image", "gif", null);

    private final String type;

    private final String subtype;

    private final String charset;

    MediaType(String type, String subtype, String charset) {
        this.type = type;
        this.subtype = subtype;
        this.charset = charset;
    }

    /**
     * Parses "type/subtype; param=value; ...". Returns null for null or a value without a
     * "type/subtype" part; never throws.
     */
    public static MediaType parseMediaType(String value) {
        if (value == null) {
            return null;
        }
        String[] parts = value.split(";");
        String full = parts[0].trim();
        int slash = full.indexOf('/');
        // Rejects "/html" (slash first), "text/" (slash last) and "a/b/c" (a second slash).
        if (slash <= 0 || slash == full.length() - 1 || full.indexOf('/', slash + 1) != -1) {
            return null;
        }
        String charset = null;
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            // Parameter names match in any case. If charset appears twice the last one wins, and
            // parts without '=' are skipped.
            if (eq > 0 && "charset".equalsIgnoreCase(parts[i].substring(0, eq).trim())) {
                // A quoted "UTF-8" is stored as UTF-8, keeping its original case.
                charset = unquote(parts[i].substring(eq + 1).trim());
            }
        }
        return new MediaType(full.substring(0, slash).trim().toLowerCase(Locale.ENGLISH),
                full.substring(slash + 1).trim().toLowerCase(Locale.ENGLISH), charset);
    }

    private static String unquote(String value) {
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    /**
     * The charset parameter, or null when it is absent, malformed or not supported here.
     */
    public Charset getCharSet() {
        if (charset == null) {
            return null;
        }
        try {
            // isSupported throws IllegalCharsetNameException, a subclass of
            // IllegalArgumentException, for a malformed name such as one with spaces; the catch
            // below turns that into null as well.
            return Charset.isSupported(charset) ? Charset.forName(charset) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return type + "/" + subtype + (charset != null ? ";charset=" + charset : "");
    }
}
