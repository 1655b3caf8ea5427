/*
 * Guards the query strings of generated URLs with one-use SHA-256 digests kept in the session.
 * encode appends a digest parameter to in-context URLs whose parameter values fall outside a small
 * character set, and records that digest in a pipe-separated session list. getSecureParams later
 * checks an incoming query string: it consumes the matching session entry, recomputes the digest
 * over the query before the digest parameter, and on a match returns the parameter names it
 * covers. Both sides share getMessageDigest, so they must hash the same text.
 */
package org.velriren.ee.commons.agent.services;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.analyzers.Session;
import org.velriren.ee.commons.analyzers.SessionContainer;

public class DiggestUtils {

    private static final Session.SessionAttribute DIGGEST_SESSION = Session.DIGGEST.toAttribute();

    public static final String DIGGEST_PARAMETER = "Hd_St";
    public static final String DIGGEST_PARAMETER_STRING = "&" + DIGGEST_PARAMETER + "=";
    public static final String SEPARATOR = "|";

    /**
     * Allowed characters for a parameter value: letters, digits, underscore, whitespace, dot and
     * at sign. Values made only of these need no digest.
     */
    static Pattern WHITELIST = Pattern.compile("^[a-zA-Z\\d_\\s\\.\\@]+$");

    public static String encode(final String url, final HttpRequest request) {

        // URLs without a query string are returned unchanged.
        int queryStringStart = url.indexOf('?');
        if (queryStringStart != -1) {
            // Only URLs under the request's context path are tagged; with context /app, the URL
            // /other?x=a/b stays as it is.
            if (!url.startsWith(request.getContextPath())) {
                return url;
            }
            // Skips URLs that already carry the digest parameter after the question mark, so
            // encoding twice adds nothing.
            if (url.indexOf(DIGGEST_PARAMETER, queryStringStart) != -1) {
                return url;
            }
            if (url.contains("#")) {
                return url;
            }
            // URLs that already contain the parameter name from getHdivParameterName are left
            // alone.
            String hdivParameter = getHdivParameterName(request);
            if (hdivParameter != null && url.contains(hdivParameter)) {
                return url;
            }

            final String params = url.substring(queryStringStart + 1);
            // Example: in /app/p?q=a/b the value a/b contains a slash, so the digest of q=a/b is
            // stored and the URL becomes /app/p?q=a/b&Hd_St= followed by the hex digest.
            if (!checkQueryMap(params)) {
                final String messageDigest = saveMessageDigestToSession(getMessageDigest(params), request);
                return url + DIGGEST_PARAMETER_STRING + messageDigest;
            }
        }
        return url;
    }

    /**
     * Appends to any digests already in the session with the pipe separator, so several issued
     * URLs stay valid at once; returns the digest unchanged.
     */
    private static String saveMessageDigestToSession(String messageDigest, HttpRequest request) {
        String diggestParameter = request.getSessionAttribute(DIGGEST_SESSION);
        if (diggestParameter != null) {
            diggestParameter += SEPARATOR + messageDigest;
        } else {
            diggestParameter = messageDigest;
        }
        request.setSessionAttribute(DIGGEST_SESSION, diggestParameter);
        return messageDigest;
    }

    /**
     * Returns the names of the parameters covered by a valid digest, or an empty set on missing
     * input or a mismatch.
     */
    public static Set<String> getSecureParams(String queryString, String diggestParameter, SessionContainer request) {

        String diggestListFromSession = request.getSessionAttribute(DIGGEST_SESSION);

        // A null or empty input, or no digest list in the session, ends the check here without
        // touching the session.
        if ((queryString == null) || (queryString.length() == 0) || (diggestParameter == null) || (diggestListFromSession == null)) {
            return Collections.emptySet();
        }

        // The digest must follow an ampersand, as encode appends it, so a query holding only the
        // digest parameter is not matched.
        int pos = queryString.indexOf(DIGGEST_PARAMETER_STRING);
        if (pos != -1) {
            boolean digestFound = false;

            // Copied into an ArrayList because Arrays.asList is fixed-size and cannot remove
            // entries.
            final List<String> diggestList = new ArrayList<String>(Arrays.asList(diggestListFromSession.split("\\|")));

            for (String sessionDigest : diggestList) {
                if (diggestParameter.equals(sessionDigest)) {
                    digestFound = true;
                    // Removes only the first equal entry; the break stops iteration over a list
                    // that was just modified.
                    diggestList.remove(sessionDigest);
                    break;
                }
            }

            // The shortened list is written back before the digest is verified, so each issued
            // digest serves at most one request, even if the recomputed hash then fails.
            request.setSessionAttribute(DIGGEST_SESSION, StreamSupport.stream(diggestList).collect(Collectors.joining("|")));

            if (!digestFound) {
                return Collections.emptySet();
            }

            // Drops the digest parameter and everything after it, recovering the text that encode
            // hashed.
            queryString = queryString.substring(0, pos);
            String diggest = getMessageDigest(queryString);

            if (diggestParameter.equals(diggest)) {
                return getQueryMap(queryString);
            }

            // Second try over the URL-decoded query, for requests whose query still arrives in
            // encoded form.
            diggest = getMessageDigest(URLDecoder.decode(queryString));

            if (diggestParameter.equals(diggest)) {
                return getQueryMap(queryString);
            }
        }
        return Collections.emptySet();
    }

    /**
     * Reads a request context property and calls its getHdivParameterName reflectively; any
     * reflection failure yields null, and without that property the HDIVParameter request property
     * is used instead.
     */
    private static String getHdivParameterName(final HttpRequest request) {
        Object requestContext = request.getProperty("HdivRC");
        if (requestContext != null) {
            try {
                Method parameterName = requestContext.getClass().getMethod("getHdivParameterName");
                return (String) parameterName.invoke(requestContext);
            } catch (Exception e) {
                return null;
            }
        } else {
            return (String) request.getProperty("HDIVParameter");
        }
    }

    /**
     * Returns true only when every value matches WHITELIST. A pair with no equals sign is tested
     * whole, since indexOf gives -1 and substring starts at 0. Any exception also counts as true,
     * so no digest is added.
     */
    private static boolean checkQueryMap(String query) {
        try {
            final String[] params = query.split("&");
            for (final String param : params) {
                if (!WHITELIST.matcher(param.substring(param.indexOf('=') + 1)).matches()) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    private static String getMessageDigest(final String data) {

        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Without SHA-256, both encode and the check produce this same constant, so their
            // digests still compare equal.
            return "--";
        }

        // Prefix taken from the data's own hashCode and mixed in before the data. Example:
        // hashCode 1234 gives 34 and the prefix 34-; a negative hashCode gives a negative
        // remainder, such as -34-.
        int number = data.hashCode() % 100;
        md.update((number + "-").getBytes());
        md.update(data.getBytes());

        byte byteData[] = md.digest();

        // convert the bytes to hex format
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < byteData.length; i++) {
            // Adding 0x100 forces three hex digits, so dropping the first one keeps a leading
            // zero: byte 0x0a becomes 10a, then 0a. The 32 bytes give 64 characters.
            sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }

    private static Set<String> getQueryMap(final String query) {
        try {
            final String[] params = query.split("&");
            final Set<String> names = new HashSet<String>();
            for (final String param : params) {
                // A pair without an equals sign makes substring throw, and the catch then returns
                // an empty set for the whole query.
                names.add(param.substring(0, param.indexOf('=')));
            }
            return names;
        } catch (Exception e) {
            return Collections.emptySet();
        }
    }
}
