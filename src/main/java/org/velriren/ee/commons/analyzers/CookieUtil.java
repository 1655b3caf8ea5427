package org.velriren.ee.commons.analyzers;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CookieUtil {

	private CookieUtil() {
	}

	/**
	 * The name must match whole and case-insensitively, starting with Set-Cookie followed by a
	 * word boundary, so "Set-Cookie2" does not match but "set-cookie" does.
	 */
	private static final Pattern SET_COOKIE_PATTERN = Pattern.compile("^\\bSet-Cookie\\b.*", Pattern.CASE_INSENSITIVE);

	/*
	 * A pattern that matches commas followed by an optional white space, followed by
	 * a cookie name that must follow the syntax for a cookie name, followed by an
	 * equal sign, followed by either (a) a sequence of cookie-value characters
	 * surrounded by double quotes or (b) a sequence of cookie-value characters.
	 * Backslashes are not accepted in cookie values.
	 */
	private static final Pattern MULTI_COOKIE_PATTERN = Pattern.compile(
		",\\s*[^()<>@,;:\\\\\"\\/\\[\\]?={} \\t\\x00-\\x1F\\x7F]+=(?:[\\x21\\x23-\\x2B\\x2D-\\x3A\\x3C-\\x5B\\x5D-\\x7E]+|\"[\\x21\\x23-\\x2B\\x2D-\\x3A\\x3C-\\x5B\\x5D-\\x7E]+\")");

	/**
	 * Checks whether received header name is set-Cookie
	 * @param headerName HTTP header name
	 * @return Returns true for set-cookie
	 */
	public static boolean isSetCookieHeader(String headerName) {
		return SET_COOKIE_PATTERN.matcher(headerName).matches();
	}

	/**
	 * Parse cookie header value
	 *
	 * <pre>
	 * For example,
	 *    TALLY=ABC123==; expires=Thu, 18-Jul-2002 08:52:37 GMT; path=/; HttpOnly, JSESSIONID=FAB1234AD4E80123FF2916658B287297; path=/; HttpOnly
	 *
	 * Returns a list
	 *    [TALLY=ABC123==; expires=Thu, 18-Jul-2002 08:52:37 GMT; path=/; HttpOnly,
	 *     JSESSIONID=FAB1234AD4E80123FF2916658B287297; path=/; HttpOnly]
	 * </pre>
	 *
	 * @param header Cookie header value to decode. It can not be null
	 * @return Return a list of cookies
	 */
	public static List<Cookie> parseSetCookieHeader(String header) {
		// Each match starts at a comma that separates two cookies. A comma inside an expires date,
		// as in "Thu, 18-Jul-2002 08:52:37 GMT", is not followed by name=value, so it does not
		// split.
		int startOffset = 0;
		List<Cookie> result = new ArrayList<Cookie>(2);

		Matcher matcher = MULTI_COOKIE_PATTERN.matcher(header);
		while (matcher.find()) {
			addToList(result, header.substring(startOffset, matcher.start()));
			// The +1 skips the separating comma. Any whitespace after it stays at the start of the
			// next segment.
			startOffset = matcher.start() + 1;
		}
		// The tail after the last separator, or the whole header when nothing matched, is always
		// offered as a cookie.
		addToList(result, header.substring(startOffset));

		return result;
	}

	/**
	 * A segment is kept only if its first ';' token contains '='. An empty or all-';' segment
	 * makes nextToken throw and is dropped, so an empty header yields an empty list.
	 */
	private static void addToList(List<Cookie> list, String value) {
		StringTokenizer tokenizer = new StringTokenizer(value, ";");
		try {
			String namevaluePair = tokenizer.nextToken();
			int index = namevaluePair.indexOf('=');
			if (index == -1) {
				return;
			}
		} catch (NoSuchElementException e) {
			return;
		}
		list.add(new Cookie(value));
	}

}
