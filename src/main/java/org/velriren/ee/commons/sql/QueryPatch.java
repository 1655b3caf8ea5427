/*
 * Rewrites upper-cased SQL so the parser can accept constructs it rejects; each constant pairs a
 * regex rewrite with a test on the parse error message. forException picks the first constant, in
 * declaration order, whose exception type and message both match, and records it in the caller's
 * list. patchPattern performs the rewrite while keeping the query's length.
 */
package org.velriren.ee.commons.sql;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jsqlparser.parser.ParseException;
import net.sf.jsqlparser.parser.TokenMgrException;

import org.velriren.ee.commons.ThrowableUtils;
import org.velriren.ee.commons.function.UnaryOperator;

/**
 * Preprocess of the SQL queries to patch/solve syntax parsing errors
 */
public enum QueryPatch implements UnaryOperator<String> {
	IS_TRUE {
		// Matches IS TRUE or IS FALSE, with an optional block comment between; IS TRUE (7 chars)
		// becomes =  TRUE with no padding.
		private final Pattern pattern = Pattern.compile("IS [ ]*(\\/\\*.*\\*\\/)?[ ]*(TRUE|FALSE)");
		private final String IS_TRUE = "=  TRUE";

		@Override
		public String apply(String query) {
			return patchPattern(query, pattern, IS_TRUE);
		}

		@Override
		public boolean validForException(String message) {
			return message.indexOf("\"IS\"") != -1;
		}
	},
	XOR {
		private final Pattern pattern = Pattern.compile("XOR");
		private final String IS_TRUE = " OR";

		@Override
		public String apply(String query) {
			return patchPattern(query, pattern, IS_TRUE);
		}

		@Override
		public boolean validForException(String message) {
			return message.indexOf("\"XOR\"") != -1;
		}
	},
	CASSANDRA_USING_TTL {
		// Matches a whole USING TTL clause including its digits; it is blanked entirely with
		// spaces.
		private final Pattern pattern = Pattern.compile("USING [ ]*TTL [ ]*[\\d]*");

		@Override
		public String apply(String query) {
			return patchPattern(query, pattern, "");
		}

		@Override
		public boolean validForException(String message) {
			return message.indexOf("\"USING\"") != -1;
		}
	},
	CASSANDRA_ALLOW_FILTERING {
		private final Pattern pattern = Pattern.compile("ALLOW [ ]*FILTERING");

		@Override
		public String apply(String query) {
			return patchPattern(query, pattern, "");
		}

		@Override
		public boolean validForException(String message) {
			return message.indexOf("\"ALLOW\"") != -1;
		}
	},
	SPECIAL_SPACE_PATCH {
		private final static String WHITESPACE = "\\u00a0";
		private final Pattern pattern = Pattern.compile(WHITESPACE);

		@Override
		public String apply(String query) {
			return patchPattern(query, pattern, " ");
		}

		@Override
		public boolean validForException(String message) {
			return message.indexOf("\"" + WHITESPACE + "\"") != -1;
		}
		@Override
		Exception validExceptionType(Exception e) {
			return (Exception) ThrowableUtils.is(e, TokenMgrException.class);
		}
	};
	private static final String EMPTY =
			"                                                                       ";

	static String patchPattern(String query, Pattern pattern, String toPatch) {
		Matcher matcher = pattern.matcher(query);
		//Replace Pattern with equivalent whitespaces
		while (matcher.find()) {
			// Each match is replaced by padding spaces plus toPatch at the same total length, so
			// offsets after it stay valid for tainted ranges read on the query; USING TTL 60 (12
			// chars) becomes 12 spaces. The matcher is rebuilt because the string changed.
			int length = matcher.end() - matcher.start();
			query = query.substring(0, matcher.start()) +
					EMPTY.substring(0, length - toPatch.length()) +
					toPatch +
					query.substring(matcher.end());
			matcher = pattern.matcher(query);
		}
		return query;
	}

	Exception validExceptionType(Exception e) {
		return (Exception) ThrowableUtils.is(e, ParseException.class);
	}

	abstract boolean validForException(String message);

	static UnaryOperator<String> forException(Exception e, List<QueryPatch> patches) {
		// Once four patches are recorded no further patch is offered, which caps the retries in
		// Tainted2Query.internalParse; the same constant may be returned more than once.
		if (patches.size() > 3) {
			return null;
		}
		for (QueryPatch patch : values()) {
			// A non-null result is the exception whose message is tested.
			Exception pe = patch.validExceptionType(e);
			if (pe != null) {
				String message = pe.getMessage();
				if (patch.validForException(message)) {
					patches.add(patch);
					return patch;
				}
			}
		}
		return null;
	}
}
