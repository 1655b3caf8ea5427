/*
 * Escapes the five HTML-special characters one at a time and returns null for null.
 */
package org.velriren.ee.commons;

public final class HtmlUtils {

    private HtmlUtils() {
    }

    /**
     * Escapes &lt; &gt; &amp; " and '. Other characters, ":+-" markers included, are kept.
     */
    public static String htmlEscape(String input) {
        if (input == null) {
            return null;
        }
        // Sixteen spare characters cover a few entity expansions before the builder has to grow.
        StringBuilder sb = new StringBuilder(input.length() + 16);
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            switch (c) {
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '&':
                // Text that is already escaped is escaped again: "&lt;" becomes "&amp;lt;".
                sb.append("&amp;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&#39;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
