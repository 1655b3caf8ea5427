/*
 * Set-Cookie header value kept as one string, which the accessors parse with regular expressions
 * and the setters edit in place. A cookie is built either from a name, value and flags joined into
 * that string, or from a raw header line. Each setter marks the inherited modified flag, even when
 * the string is left unchanged. getValue prefers a value set through value(), which leaves the
 * string returned by toString untouched.
 */
package org.velriren.ee.commons.analyzers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Cookie extends Header {

    public static final String HEADER = "Set-Cookie";

    /**
     * Captures the text before the first '=', e.g. " id=abc; Secure" gives "id".
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("\\s*([^=]+)=");

    /**
     * Finds the first '=' followed by an optionally quoted run of allowed characters that ends at
     * ';' or at the end of the string, e.g. "id=abc; Path=/" gives "abc".
     */
    private static final Pattern VALUE_PATTERN = Pattern.compile("=\"?([\\x21\\x23-\\x2B\\x2D-\\x3A\\x3C-\\x5B\\x5D-\\x7E]+)\"?\\s*(?:;|$)");

    private static final Pattern SAME_SITE_VALUE_PATTERN = Pattern.compile(";\\s*SameSite=([^;$]+)\\s*(?:;|$)",
            Pattern.CASE_INSENSITIVE);

    // the following separator is only looked ahead, so replacing the attribute keeps it
    private static final Pattern SAME_SITE_PATTERN = Pattern.compile(";\\s*SameSite=[^;$]+\\s*(?=;|$)", Pattern.CASE_INSENSITIVE);

    private static final Pattern SECURE_PATTERN = Pattern.compile(";\\s*Secure", Pattern.CASE_INSENSITIVE);

    /**
     * matches() needs some text before the ';', so only an attribute that follows the name and
     * value counts.
     */
    private static final Pattern SECURE_EXISTS_PATTERN = Pattern.compile(".+;\\s*Secure\\s*;?.*", Pattern.CASE_INSENSITIVE);

    private static final Pattern HTTP_ONLY_PATTERN = Pattern.compile(";\\s*HttpOnly", Pattern.CASE_INSENSITIVE);

    private static final Pattern HTTP_ONLY_EXISTS_PATTERN = Pattern.compile(".+;\\s*HttpOnly\\s*;?.*", Pattern.CASE_INSENSITIVE);

    private String cookieString;

    private String value;

    public Cookie(final String name, final String value, final boolean secure, final boolean httpOnly, final SameSitePolicy sameSite) {
        super(HEADER);
        isCookie = true;
        value(value);
        // For example, ("id", "abc", true, true, LAX) gives "id=abc; Secure; HttpOnly;
        // SameSite=Lax".
        cookieString = name + "=" + value + (secure ? "; Secure" : "") + (httpOnly ? "; HttpOnly" : "") + sameSite.format();
    }

    public Cookie(String c) {
        super(HEADER,c);
        // value stays null here, so getValue parses the string.
        cookieString = c;
    }

    public Cookie value(final String value) {
        this.value = value;
        return this;
    }

    public String getName() {
        return findAttribute(NAME_PATTERN);
    }

    @Override
    public String getValue() {
        if (value != null) {
            return value;
        }
        return findAttribute(VALUE_PATTERN);
    }

    public boolean isSecure() {
        return SECURE_EXISTS_PATTERN.matcher(cookieString).matches();
    }

    public boolean isHttpOnly() {
        return HTTP_ONLY_EXISTS_PATTERN.matcher(cookieString).matches();
    }

    public SameSitePolicy getSameSite() {
        String match = findAttribute(SAME_SITE_VALUE_PATTERN);
        if (match != null) {
            return SameSitePolicy.parse(match);
        }
        // Also returned when the attribute holds anything other than Strict or Lax.
        return SameSitePolicy.NONE;
    }

    public void setSecure(boolean secure) {
        if (isSecure() != secure) {
            if (secure) {
                cookieString = cookieString + "; Secure";
            } else {
                // Drops the first Secure attribute, e.g. "id=1; Secure; HttpOnly" becomes "id=1;
                // HttpOnly".
                cookieString = SECURE_PATTERN.matcher(cookieString).replaceFirst("");
            }
        }
        modified = true;
    }

    public void setHttpOnly(boolean httpOnly) {
        if (isHttpOnly() != httpOnly) {
            if (httpOnly) {
                cookieString = cookieString + "; HttpOnly";
            } else {
                cookieString = HTTP_ONLY_PATTERN.matcher(cookieString).replaceFirst("");
            }
        }
        modified = true;
    }

    public void setSameSite(SameSitePolicy sameSite) {
        SameSitePolicy currentSameSite = getSameSite();
        // An absent attribute is appended, and an existing one is replaced; replacing it with
        // NONE's empty format removes it. For example, "id=1; SameSite=Lax; Path=/" with STRICT
        // becomes "id=1; SameSite=Strict; Path=/".
        if (currentSameSite == SameSitePolicy.NONE && sameSite != SameSitePolicy.NONE) {
            cookieString = cookieString + sameSite.format();
        } else if (currentSameSite != sameSite) {
            cookieString = SAME_SITE_PATTERN.matcher(cookieString).replaceFirst(sameSite.format());
        }
        modified = true;
    }

    private String findAttribute(Pattern pattern) {
        Matcher matcher = pattern.matcher(cookieString);
        // find scans anywhere in the string; group 1 of the first match is returned, or null when
        // nothing matches.
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            return null;
        }
    }

    @Override
    public String toString() {
        return cookieString;
    }

    public static enum SameSitePolicy {

        STRICT("Strict"),

        LAX("Lax"),

        NONE(null);

        String value;

        private SameSitePolicy(final String value) {
            this.value = value;
        }

        public String format() {
            // NONE formats to an empty string, so appending it adds no attribute.
            if (this == NONE) {
                return "";
            }
            return "; SameSite=" + value;
        }

        public static SameSitePolicy parse(final String value) {
            // Matching is case-insensitive, and null or any other text yields NONE.
            if (STRICT.value.equalsIgnoreCase(value)) {
                return STRICT;
            }
            if (LAX.value.equalsIgnoreCase(value)) {
                return LAX;
            }
            return NONE;
        }

    }
}
