/*
 * Parses an upper-cased tainted SQL string with JSqlParser and records any failure in an error
 * list. parse optionally truncates the query and runs internalParse with QueryPatch retries. It
 * keeps a single statement, or flags a tainted range spanning several parsed statements as
 * DOUBLE_QUERY, and then maps the tainted ranges onto the statement through TaintedUtils. When
 * parsing throws, the parser's line and column become an offset, the tainted range at that offset
 * is found, and a keyword score chooses between UNPARSEABLE_ATTACK and ERROR_ON_TAINTED; a MySQL
 * '#' comment first triggers one truncated re-parse.
 */
package org.velriren.ee.commons.sql;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.parser.ParseException;
import net.sf.jsqlparser.parser.TokenMgrException;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.Statements;

import org.velriren.ee.commons.agent.services.dataflow.Range;
import org.velriren.ee.commons.agent.services.dataflow.TaintedAdapter;
import org.velriren.ee.commons.agent.services.dataflow.TaintedInfo;
import org.velriren.ee.commons.agent.services.dataflow.TaintedRange;
import org.velriren.ee.commons.agent.services.dataflow.TaintedUtils;
import org.velriren.ee.commons.function.Function;
import org.velriren.ee.commons.threat.VulnerabilityType;
import org.slf4j.Logger;

public class Tainted2Query extends TaintedAdapter {

	/**
	 * Seven spellings each of AND and OR, with a surrounding space, a plus or a parenthesis, used
	 * by calculateManualScore.
	 */
	private static final String[] AND = variants("AND");
	private static final String[] OR = variants("OR");
	private final TaintedInfo<String> value;
	private String errorMessage;


	Statement statement;

	public static enum ParsingError {
		DOUBLE_QUERY,
		RANGE_NOT_FOUND,
		GENERIC_ERROR,
		ERROR_ON_TAINTED,
		MYSQL_COMMENTED_QUERY,
		NO_QUERY,
		UNPARSEABLE_ATTACK
	}



	/**
	 * Errors accumulate, and a result can hold a parsed statement and an error at once, as with
	 * MYSQL_COMMENTED_QUERY.
	 */
	List<ParsingError> errors= new ArrayList<>(1);

	private static final Logger logger = VulnerabilityType.SQL_INJECTION.getLogger();


	public Tainted2Query(TaintedInfo<String> value) {
		this.value = value;
	}

	/**
	 * With no arguments this is true if any error was recorded; with arguments, true only if every
	 * listed error was recorded.
	 */
	public boolean isError(ParsingError... errors) {
		if (errors.length == 0) {
			return !this.errors.isEmpty();
		}
		for (ParsingError parsingError : errors) {
			if (!this.errors.contains(parsingError)) {
				return false;
			}
		}
		return true;
	}

	private Tainted2Query onError(ParsingError error) {		
		errors.add(error);
		return this;
	}

	/**
	 * Parses the whole query against only the ranges still insecure for SQL injection; a limit of
	 * -1 disables truncation.
	 */
	public static Tainted2Query parse(TaintedInfo<String> value) { // NOSONAR
		return parse(value, 
				TaintedUtils.getInsecureRangesForMark(value.getRanges(), VulnerabilityType.SQL_INJECTION),
				-1);
	}

	
	
	/**
	 * Class to hold information related with the query. 
	 *
	 */
	static class StatementInfo {
		Statements stmt;
		String upperCaseQuery;
		
	}
	
	
	
	/**
	 * Intenta parsear una query utilizando la librería JSQL. En caso de
	 * error se intentan hacer algunos ajustes manuales a la query. 
	 */
	static void internalParse(StatementInfo info) throws Exception { 
		try {
			info.stmt = CCJSqlParserUtil.parseStatements(info.upperCaseQuery);
			return;
		} catch (Exception e) {
			Exception temp = e;
			List<QueryPatch> patches = new ArrayList<>();
			Function<String, String> patcher;
			// Each round asks for a patch matching the latest exception. If patching leaves the
			// query unchanged the loop stops with stmt still null; a failing re-parse feeds its
			// exception to the next round.
			while((patcher = QueryPatch.forException(temp, patches)) != null)	{
				try {
					String prev = info.upperCaseQuery;
					info.upperCaseQuery = patcher.apply(info.upperCaseQuery);
					if (! info.upperCaseQuery.equals(prev)) {
						info.stmt = CCJSqlParserUtil.parseStatements(info.upperCaseQuery);
					}
				} catch (Exception e2) {
					temp = e2;
					continue;
				}
				break;
			}
			// No patch produced a statement, so the latest parse exception propagates to parse's
			// catch block.
			if (info.stmt==null) {
				throw temp;
			}			
		}
	}

	public static Tainted2Query parse(TaintedInfo<String> value, List<TaintedRange> oranges, int limit) {
		Tainted2Query info =  new Tainted2Query(value);

	

		StatementInfo sinfo = new StatementInfo();
		
		try { 
			sinfo.upperCaseQuery = value.getValueAsString().toUpperCase(); 

			if (limit!=-1) {
				// Used by the '#' retry to parse only the text before the comment.
				sinfo.upperCaseQuery = sinfo.upperCaseQuery.substring(0, limit);
			}

			internalParse(sinfo);

			List<Statement> statementList = sinfo.stmt.getStatements();

			// Offsets from oranges are read on the possibly patched query; patches keep its
			// length, so the offsets still line up.
			List<String> ranges = TaintedUtils.obtainRanges(sinfo.upperCaseQuery, TaintedUtils.asRanges(oranges));

			if (statementList.isEmpty()) {
				logger.debug("Error analyzing query:" + TaintedUtils.formatTainted(value));
				return info.onError(ParsingError.NO_QUERY);
			} else if (statementList.size() == 1) {
				info.statement = statementList.get(0);
			} else {
				//Si un taintedRange está formado por varias queries (SELECT TEST; DELETE FROM)
				//y todas ellas se encuentran en las queries parseadas, se marca
				//el error DOUBLE_QUERY.

				List<String> dangerousRanges = new ArrayList<>(ranges.size());
				for (String range : ranges) {
					if (range.indexOf(';') != -1) {
						dangerousRanges.add(range);
					}
				}

				// Example: tainted text 1; DROP TABLE T splits into 1 and DROP TABLE T. If
				// statement i contains 1 and statement i+1 contains DROP TABLE T, the result is
				// DOUBLE_QUERY; running out of statements clears the flag.
				for (String string : dangerousRanges) {
					String[] split = string.split(";");
					for (int i = 0; i < statementList.size(); i++) {
						Statement statement = statementList.get(i);
						String newQuery = statement.toString();
						List<Range> valid = TaintedUtils
								.findRangeForFlexibleContains(newQuery, split[0]);
						if (!valid.isEmpty()) {
							boolean duplicate = true;
							// The update clause runs after each body, so a piece that is not found
							// ends the loop with duplicate false.
							for (int j = 1; j < split.length && duplicate; duplicate &= !valid.isEmpty(), j++) {
								if (i + j >= statementList.size()) {
									duplicate = false;
									break;
								}
								valid = TaintedUtils.findRangeForFlexibleContains(statementList.get(i + j).toString(), split[j]);
								if (valid.isEmpty() && split[j].contains("--")) {
									//Se busca la parte anterior al comentario
									String parsed = split[j].substring(0, split[j].indexOf("--"));									
									valid = TaintedUtils.findRangeForFlexibleContains(statementList.get(i + j).toString(), parsed);									
									if (!valid.isEmpty()) {
										// The text before -- matched, so the remaining pieces
										// count as commented out and the loop ends with duplicate
										// still true.
										j = split.length;
									}									
								}
							}
							if (duplicate) {
								return info.onError(ParsingError.DOUBLE_QUERY);
							}
						}
					}
				}
				// Without a duplicate, only the first statement is analyzed.
				info.statement = statementList.get(0);
			}

			if (TaintedUtils.parse(info, ranges, oranges, 
					info.statement.toString()) != null) {
				return info;
			} else {
				return info.onError(ParsingError.RANGE_NOT_FOUND);
			}
		} catch (Throwable e) {
			// Uses the exception's message first, then its cause's message, then its toString.
			info.errorMessage = e.getMessage() != null ? e.getMessage() 
					: (e.getCause() != null ? e.getCause().getMessage() : e.toString());

			logger.debug("Error analyzing query:" + TaintedUtils.formatTainted(value));

			//Calculate range on which the error was found
			ErrorPosition position = parseErrorPosition(sinfo.upperCaseQuery, e);
			TaintedRange range = getRangeOnError(position, oranges);
			if (range != null) {
				String rangeString = sinfo.upperCaseQuery.substring(range.getStart(), range.getEnd());
				//MYSQL: '#' comment inside the tainted range
				int commentPos = rangeString.indexOf('#');
				// Runs only at the top level (limit -1), so the retry cannot recurse further; the
				// range is cut to end at the '#'.
				if (limit==-1 && commentPos!=-1) {					
					TaintedRange cut = range.copyWithRange(range.getStart(), range.getStart() + commentPos);
					Tainted2Query info2 = parse(value, 
							Collections.singletonList(cut), range.getStart() + commentPos);
					if (!info2.isError()) {
						//The query parses without the commented part
						info.statement = info2.statement;
						info.ranges = info2.ranges;
						info.sRanges = info2.sRanges;
						return info.onError(ParsingError.MYSQL_COMMENTED_QUERY);
					}
				}
				//Manual score
				int manualScore = calculateManualScore(rangeString);
				if (rangeString.contains("%")) {
					try {
						String decoded = URLDecoder.decode(rangeString);
						if (!decoded.equals(rangeString)) {
							// A percent-encoded range that decodes to different text is scored
							// again with a bonus of 5, and the higher score is kept.
							int secondScore = 5 + calculateManualScore(decoded);
							manualScore = Math.max(manualScore, secondScore);
						}
					} catch (Exception e1) {//NOSONAR
                        				//Nothing to do
					}

				}
				// A score of 10 or more marks the failure as an injection attempt rather than an
				// ordinary parse error on tainted text.
				if (manualScore >= 10) {
					return info.onError(ParsingError.UNPARSEABLE_ATTACK);
				} else {
					return info.onError(ParsingError.ERROR_ON_TAINTED);
				}
			} else {
							
				// The error could not be tied to any tainted range.
				return info.onError(ParsingError.GENERIC_ERROR);
			}

		}
	}

	private static int calculateManualScore(String rangeString) {
		int manualScore = 0;
		if (rangeString.contains("/*") || rangeString.contains("*/")) {
			manualScore+=10;
		}
		if (rangeString.contains(" SELECT ") || rangeString.contains("(SELECT ") || rangeString.startsWith("SELECT ")) {
			manualScore+=10;
		}
		if (rangeString.contains("SELECT")) {
			manualScore+=5;
		}
		if (rangeString.contains("OR")) {
			// Each matching variant adds 5, plus 5 more if the range contains =, so several
			// spellings stack.
			for (String v: OR) {
				if (rangeString.contains(v)) {
					manualScore+=5;						
					if (rangeString.contains("=")) {
						manualScore+=5;
					}
				}
			}
		}
		if (rangeString.contains("||")) {
			manualScore+=10;
		}
		if (rangeString.startsWith("'")) {
			manualScore+=5;
		}
		// indexOf(0) looks for a NUL character.
		if (rangeString.indexOf(0) != -1) {
			manualScore+=5;
		}
		if (rangeString.contains("(") && rangeString.contains(")")) {
			manualScore+=5;
		}
		if (rangeString.contains("AND")) {
			for (String v: AND) {
				if (rangeString.contains(v)) {
					manualScore+=5;
				}
			}
		}
		if (rangeString.contains("--")) {
			manualScore+=5;
		}
		return manualScore;
	}

	private static String[] variants(String base) {		
		return new String[]{" " +base + " ", base + "+", "+" + base, "(" + base, ")" + base, base + "(", base + ")"};
	}

	@Override
	public String formatOutput(String outputToFind) {
		return TaintedUtils.formatTainted(value);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Tainted2Query [");
		if (errors != null) {
			builder.append("errors=");
			builder.append(errors);
			builder.append(", ");
		}
		if (errorMessage != null) {
			builder.append("errorMessage=");
			builder.append(errorMessage);
			builder.append(", ");
		}
		if (statement != null) {
			builder.append("statement=");
			builder.append(statement);
		}
		builder.append("]");
		return builder.toString();
	}




	static TaintedRange getRangeOnError(ErrorPosition error, List<TaintedRange> oranges) {		
		for (TaintedRange range : oranges) {
			// A range qualifies if it starts at most one character after the error and ends no
			// more than beforeRange characters before it; with NONE (position -1) only a range
			// starting at 0 can match.
			if (range.getStart() <= error.position + 1 && range.getEnd() >= error.position - error.beforeRange) {
				return range;
			}
		}
		return null;
	}

	static ErrorPosition parseErrorPosition(String query, Throwable e) {
		// Only parser errors wrapped as the cause are read; their message carries line N, column
		// M.
		if ((e.getCause() instanceof ParseException || e.getCause() instanceof TokenMgrException) &&
				query != null) {
			String message = e.getCause().getMessage();			
			boolean eof = message.contains("<EOF>");
			int linePos = message.indexOf("line ");
			int columnPos = message.indexOf("column ");
			if (linePos != -1) {
				int line = Integer.parseInt(message.substring(linePos + 5, message.indexOf(',', linePos)));
				int column = Integer.parseInt(message.substring(columnPos + 7, message.indexOf('.', columnPos)));					
				int pos = 0;
				// A \r\n pair becomes a space and \n, and a lone \r becomes \n, so the length and
				// the offsets match the original query.
				String normalizedQuery = query.replace("\r\n", " \n").replace("\r", "\n");
				while (line-- > 1) {
					int tempPos = normalizedQuery.indexOf('\n', pos);
					pos = tempPos + 1;
				}

				return new ErrorPosition(pos + column - 1, eof ? 3 : 0);
			}
		}
		return ErrorPosition.NONE;
	}



	static class ErrorPosition {
		int position;
		int beforeRange;
		/**
		 * Position -1 with no window marks an unknown error location.
		 */
		private static final ErrorPosition NONE = new ErrorPosition(-1);

		private ErrorPosition(int position) {
			this(position, 0);
		}

		private ErrorPosition(int position, int range) {
			this.position = position;
			this.beforeRange = range;

		}

	}

}
