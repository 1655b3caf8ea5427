/*
 * Decides whether each tainted range of a SQL string lines up with whole elements of its parse
 * tree, and reports one of the Result values from iterate(). iterate() gets a Tainted2Query, turns
 * its parse errors straight into a result, and otherwise renders the parsed statement back to text
 * and sends this object through the tree as all eight visitor interfaces it implements. Each visit
 * either descends into children or hands a node to checkSingleElement, which finds the node's text
 * in the rendered query and then consumes or flags the ranges it meets. Searches start at the top
 * of the subRange stack, or at currentIndex when the stack is empty, so every push must be matched
 * by a pop. Ranges still unmatched after the walk are accepted only if they hold word characters,
 * dots and whitespace.
 */
package org.velriren.ee.commons.sql;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.AllComparisonExpression;
import net.sf.jsqlparser.expression.AnalyticExpression;
import net.sf.jsqlparser.expression.AnyComparisonExpression;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.CastExpression;
import net.sf.jsqlparser.expression.CollateExpression;
import net.sf.jsqlparser.expression.DateTimeLiteralExpression;
import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitor;
import net.sf.jsqlparser.expression.ExtractExpression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.HexValue;
import net.sf.jsqlparser.expression.IntervalExpression;
import net.sf.jsqlparser.expression.JdbcNamedParameter;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.JsonExpression;
import net.sf.jsqlparser.expression.KeepExpression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.MySQLGroupConcat;
import net.sf.jsqlparser.expression.NextValExpression;
import net.sf.jsqlparser.expression.NotExpression;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.NumericBind;
import net.sf.jsqlparser.expression.OracleHierarchicalExpression;
import net.sf.jsqlparser.expression.OracleHint;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.RowConstructor;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimeKeyExpression;
import net.sf.jsqlparser.expression.TimeValue;
import net.sf.jsqlparser.expression.TimestampValue;
import net.sf.jsqlparser.expression.UserVariable;
import net.sf.jsqlparser.expression.ValueListExpression;
import net.sf.jsqlparser.expression.WhenClause;
import net.sf.jsqlparser.expression.operators.arithmetic.Addition;
import net.sf.jsqlparser.expression.operators.arithmetic.BitwiseAnd;
import net.sf.jsqlparser.expression.operators.arithmetic.BitwiseLeftShift;
import net.sf.jsqlparser.expression.operators.arithmetic.BitwiseOr;
import net.sf.jsqlparser.expression.operators.arithmetic.BitwiseRightShift;
import net.sf.jsqlparser.expression.operators.arithmetic.BitwiseXor;
import net.sf.jsqlparser.expression.operators.arithmetic.Concat;
import net.sf.jsqlparser.expression.operators.arithmetic.Division;
import net.sf.jsqlparser.expression.operators.arithmetic.Modulo;
import net.sf.jsqlparser.expression.operators.arithmetic.Multiplication;
import net.sf.jsqlparser.expression.operators.arithmetic.Subtraction;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExistsExpression;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.ItemsListVisitor;
import net.sf.jsqlparser.expression.operators.relational.JsonOperator;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.Matches;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.MultiExpressionList;
import net.sf.jsqlparser.expression.operators.relational.NamedExpressionList;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.expression.operators.relational.RegExpMatchOperator;
import net.sf.jsqlparser.expression.operators.relational.RegExpMySQLOperator;
import net.sf.jsqlparser.expression.operators.relational.SimilarToExpression;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Block;
import net.sf.jsqlparser.statement.Commit;
import net.sf.jsqlparser.statement.DescribeStatement;
import net.sf.jsqlparser.statement.ExplainStatement;
import net.sf.jsqlparser.statement.SetStatement;
import net.sf.jsqlparser.statement.ShowColumnsStatement;
import net.sf.jsqlparser.statement.ShowStatement;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.StatementVisitor;
import net.sf.jsqlparser.statement.Statements;
import net.sf.jsqlparser.statement.UseStatement;
import net.sf.jsqlparser.statement.alter.Alter;
import net.sf.jsqlparser.statement.comment.Comment;
import net.sf.jsqlparser.statement.create.index.CreateIndex;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.create.view.AlterView;
import net.sf.jsqlparser.statement.create.view.CreateView;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.drop.Drop;
import net.sf.jsqlparser.statement.execute.Execute;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.merge.Merge;
import net.sf.jsqlparser.statement.merge.MergeInsert;
import net.sf.jsqlparser.statement.merge.MergeUpdate;
import net.sf.jsqlparser.statement.replace.Replace;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.FromItemVisitor;
import net.sf.jsqlparser.statement.select.GroupByElement;
import net.sf.jsqlparser.statement.select.GroupByVisitor;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.LateralSubSelect;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.ParenthesisFromItem;
import net.sf.jsqlparser.statement.select.Pivot;
import net.sf.jsqlparser.statement.select.PivotVisitor;
import net.sf.jsqlparser.statement.select.PivotXml;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SelectItemVisitor;
import net.sf.jsqlparser.statement.select.SelectVisitor;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.SubJoin;
import net.sf.jsqlparser.statement.select.SubSelect;
import net.sf.jsqlparser.statement.select.TableFunction;
import net.sf.jsqlparser.statement.select.ValuesList;
import net.sf.jsqlparser.statement.select.WithItem;
import net.sf.jsqlparser.statement.truncate.Truncate;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.upsert.Upsert;
import net.sf.jsqlparser.statement.values.ValuesStatement;

import org.velriren.ee.commons.agent.services.dataflow.Range;
import org.velriren.ee.commons.agent.services.dataflow.TaintedInfo;
import org.velriren.ee.commons.agent.services.dataflow.TaintedRange;
import org.velriren.ee.commons.agent.services.dataflow.TaintedUtils;
import org.velriren.ee.commons.threat.VulnerabilityType;
import org.slf4j.Logger;

/**
 * Walks the parsed SQL statement and matches the tainted ranges against the elements of the query. A tainted range that
 * is split across several elements marks the query as an attack, see {@link SQLIterator#checkSingleElement(Object)}.
 */
public class SQLIterator implements StatementVisitor, SelectVisitor, ExpressionVisitor, FromItemVisitor, ItemsListVisitor,
            SelectItemVisitor, PivotVisitor, GroupByVisitor {
    /**
     * Logger of the SQL injection vulnerability type: split ranges are logged at trace level,
     * unmatched leftovers at debug, missing elements at warn and walk exceptions at info.
     */
    private static final Logger logger = VulnerabilityType.SQL_INJECTION.getLogger();

    /**
     * Matches one whitespace character; it is used with find(), so whitespace anywhere in a
     * double-quoted token stops it from counting as a literal.
     */
    private static final Pattern whitespaceMatcher = Pattern.compile("\\s");

    /**
     * Original query string.
     */
    private String query;

    /**
     * Parsed statement.
     */
    private Statement statement;

    /**
     * Current ranges, this list is modified during the checks: ranges matched with a query element are removed.
     */
    private List<TaintedRange> ranges;

    /**
     * Ranges already matched with a query element: the last one is used when checking function calls.
     */
    private final List<TaintedRange> removedRanges = new ArrayList<TaintedRange>(1);

    /**
     * Index in query where the statement being walked starts, set by moveCursor; it is the search
     * start whenever the subRange stack is empty.
     */
    private int currentIndex;

    /**
     * Stack of the sub ranges of the query where the elements are currently searched.
     */
    private final List<Range> subRange = new ArrayList<Range>();

    /**
     * The end value of the parsing: if result is {@link Result#ATTACK} then an attack is at hand.
     */
    private Result result = Result.UNKNOWN;

    /**
     * Tainted string passed to the constructor; it is parsed only when no prepared Tainted2Query
     * is available, and retryWithComments parses it again.
     */
    private final TaintedInfo<String> value;

    /**
     * Parse result set by iterate(); this class uses its ranges as indices into the text of its
     * statement.
     */
    Tainted2Query info;

    /**
     * True only while visitWhereExpression runs; visitMonitoredBinary applies its right-hand-side
     * test only when it is set. The flag is set back to false, not to its earlier value, when the
     * visit ends.
     */
    private boolean whereExpression;

    /**
     * Remaining ranges made only of these characters are accepted at the end of the check.
     */
    private static final Pattern pattern = Pattern.compile("[a-zA-Z\\d_\\s\\.]+$");// Only word characters, dots and spaces

    /**
     * @param value
     *            tainted query to check
     */
    public SQLIterator(TaintedInfo<String> value) {
        this.value = value;
    }

    /**
     * Null until iterate() has run.
     */
    public Tainted2Query getInfo() {
        return info;
    }

    /**
     * Returns the part of the query covered by the range, cut at the end of the query.
     */
    private String getRange(TaintedRange range) {
        // Example: with a 10-character query, a range 6..12 logs an error and yields
        // query.substring(6, 10).
        if (range.getEnd() > query.length()) {
            logger.error("Strange range:" + range + " for query" + query);
            return query.substring(range.getStart(), query.length());
        }
        return query.substring(range.getStart(), range.getEnd());
    }

    /**
     * Runs the whole check: OK comes back only when every range was consumed by the walk or
     * accepted by the leftover test and no attack was set. An exception during the walk returns
     * the result reached so far, which is UNKNOWN if nothing was flagged.
     */
    public Result iterate() {
        try {
            final Result defaultValue = Result.OK;
            // A Tainted2Query already prepared by SQLInjectionSyntaxChecker is reused when there
            // is one; otherwise the tainted value is parsed here.
            info = SQLInjectionSyntaxChecker.get();
            if (info == null) {
                info = Tainted2Query.parse(value);
            }
            // The order of the tests matters. A range that could not be found gets a second parse
            // with its comment cut off. A double query, an unparseable attack or a MySQL commented
            // query is an attack at once. An error inside tainted text is suspicious, and any
            // other parse error ends as UNKNOWN without a walk.
            if (info.isError(Tainted2Query.ParsingError.RANGE_NOT_FOUND)) {
                return retryWithComments(value);
            } else if (info.isError(Tainted2Query.ParsingError.DOUBLE_QUERY)
                    || info.isError(Tainted2Query.ParsingError.UNPARSEABLE_ATTACK)) {
                return Result.ATTACK;
            } else if (info.isError(Tainted2Query.ParsingError.ERROR_ON_TAINTED)) {
                return Result.SUSPICIOUS_ERROR;
            } else if (info.isError(Tainted2Query.ParsingError.MYSQL_COMMENTED_QUERY)) {
                return Result.ATTACK;
            } else if (info.isError()) {
                return Result.UNKNOWN;
            }
            // The text searched is the statement's own rendering, not the raw input, because each
            // element is found by its toString() output.
            query = info.statement.toString();
            this.statement = info.statement;

            this.ranges = info.getRanges();
            // Dispatches to the visit method for the statement's concrete type, which removes
            // matched ranges from ranges and may set result.
            statement.accept(this);

            // Leftover ranges whose text is only letters, digits, underscores, whitespace and dots
            // are dropped; once result is ATTACK, nothing is dropped or logged. Example: a
            // leftover range over users.name is removed, while one over 'x' stays because of the
            // quotes.
            if (!ranges.isEmpty()) {
                for (Iterator<TaintedRange> it = ranges.iterator(); it.hasNext();) {
                    TaintedRange range = it.next();
                    if (result != Result.ATTACK && pattern.matcher(getRange(range)).matches()) {
                        it.remove();
                    } else if (result != Result.ATTACK) {
                        logger.debug("Not found:" + range + " query part:" + getRange(range));
                    }
                }
            }
            // A range that only set ORDER_BY_ELEMENT is never removed by the walk, so that result
            // reaches the caller only while some range is left; if every range is gone and no
            // attack is set, OK wins.
            return ranges.isEmpty() && result != Result.ATTACK ? defaultValue : result;

        } catch (Exception e) {
            logger.info("Exception iterating on query:" + value, e);
            return result;
        }
    }

    /**
     * Shortens the range whose comment marker has the smallest offset inside its own range text,
     * then parses again; a clean parse is reported as ATTACK and anything else, including no
     * marker at all, as UNKNOWN.
     */
    private Result retryWithComments(TaintedInfo<String> value) {
        // Cut the range holding the first comment and try another parse.
        List<String> sranges = TaintedUtils.obtainRanges(value, true, TaintedUtils.asRanges(value.getRanges()));
        List<TaintedRange> newRanges = null;
        int firstComment = Integer.MAX_VALUE;
        for (int i = 0; i < sranges.size(); i++) {
            String srange = sranges.get(i);
            int normalComment = srange.indexOf("--");
            int pos = normalComment != -1 ? normalComment : srange.indexOf("/*");
            if (pos != -1) {
                // The list is rebuilt from value's ranges whenever this is the first marker or its
                // offset equals the running minimum, so earlier replacements are thrown away.
                // Example: texts ab-- then x-- give offsets 2 then 1, and the list built for the
                // second range is the one kept.
                firstComment = Math.min(pos, firstComment);
                if (newRanges == null || pos == firstComment) {
                    newRanges = new ArrayList<TaintedRange>();
                    // Fill the list of ranges
                    List<TaintedRange> ranges = value.getRanges();
                    for (int j = 0; j < ranges.size(); j++) {
                        TaintedRange range = ranges.get(j);
                        newRanges.add(range.copy());
                    }
                    // Replace the range holding the comment.
                    TaintedRange tr = newRanges.get(i);
                    newRanges.set(i, tr.copyWithRange(pos, normalComment));
                }
            }
        }
        if (newRanges != null) {
            for (Iterator<TaintedRange> it = newRanges.iterator(); it.hasNext();) {
                TaintedRange range = it.next();
                // Ranges whose start index is greater than firstComment are left out of the second
                // parse.
                if (range.getStart() > firstComment) {
                    it.remove();
                }
            }
            // The parse uses the original value with the reduced list of ranges.
            Tainted2Query info = Tainted2Query.parse(value, newRanges, -1);
            if (!info.isError()) {
                return Result.ATTACK;
            }
        }
        return Result.UNKNOWN;
    }

    /**
     * Anchors currentIndex at the first occurrence of a statement's text; for the top-level
     * statement this is 0, since query is that statement's own rendering. Text that is not found
     * aborts the walk with an exception, which iterate() catches.
     */
    private void moveCursor(Object value) {
        currentIndex = query.indexOf(value.toString());
        if (currentIndex == -1) {
            throw new RuntimeException("Invalid value:" + value + " in query:" + query);
        }
    }

    /**
     * Searches from the later of the current start and minimun, returning -1 when the text is
     * absent. Example: with start 10, minimun 15 searches from 15, and minimun -1 leaves the
     * search at 10.
     */
    private int getStart(String toString, int minimun) {
        int index = getStart();
        index = Math.max(index, minimun);
        return query.indexOf(toString, index);
    }

    /**
     * The innermost sub range takes priority over currentIndex, so nested elements are searched
     * from the start of their parent.
     */
    private int getStart() {
        if (!subRange.isEmpty()) {
            return subRange.get(subRange.size() - 1).getStart();
        }
        return currentIndex;
    }

    /**
     * Gives the second value stored in the innermost Range, or the query length when the stack is
     * empty; visitExpressions passes it on when it pushes follow-on ranges.
     */
    private int getEnd() {
        if (!subRange.isEmpty()) {
            return subRange.get(subRange.size() - 1).getEnd();
        }
        return query.length();
    }

    /**
     * Adds a sub range starting at the last ORDER BY of the upper element that is followed by all the elements.
     *
     * @param upperElement
     * @param elements
     * @return true if a sub range has been added
     */
    private boolean addOrderBySubRange(Object upperElement, List<OrderByElement> elements) {
        if (!elements.isEmpty()) {
            String upper = upperElement.toString();
            // Find the order by
            int pos = upper.lastIndexOf("ORDER BY");
            while (pos != -1) {
                boolean ok = true;
                for (int i = 0; i < elements.size(); i++) {
                    if (upper.indexOf(elements.get(i).toString(), pos) == -1) {
                        ok = false;
                        break;
                    }
                }
                if (ok) {
                    // pos is an offset inside upperElement's text, so the push takes that text to
                    // begin at the current search start; the pushed length is the length of the
                    // whole text.
                    addSubRange(pos + getStart(), upper.length());
                    return true;
                }
                // When pos is 0, lastIndexOf is called with -1, returns -1 and ends the loop.
                pos = upper.lastIndexOf("ORDER BY", pos - 1);
            }
        }
        return false;
    }

    /**
     * Looks for the element in the current sub range: ranges fully inside the element are removed, ranges split across
     * its bounds mark the query as an attack (or as an order by element).
     *
     * @param value
     */
    private void checkSingleElement(Object value) {
        // Null children such as a missing LIMIT or alias are ignored, so callers pass optional
        // parts without their own checks.
        if (value != null) {
            String toString = value.toString();
            // Only the first occurrence of the text at or after the current search start is used.
            int start = getStart(toString, -1);
            int end = start + toString.length();
            if (start != -1) {
                for (Iterator<TaintedRange> iterator = ranges.iterator(); iterator.hasNext();) {
                    TaintedRange range = iterator.next();
                    // A range belongs to the element when it starts inside [start, end) or
                    // encloses it on both sides. Example: in SELECT * FROM t WHERE id = 5, a range
                    // 25..28 over = 5 is skipped for the column id at 22..24; against the literal
                    // 5 at 27..28 it starts before the literal and ends inside it.
                    if (!(range.getStart() >= start && range.getStart() < end
                            || (range.getStart() < start && range.getEnd() > end))) {
                        // A range that starts before the element and ends inside it is split
                        // across the element's opening bound, which sets ATTACK; in the example
                        // above this happens at the literal 5. ORDER BY elements are exempt from
                        // this case.
                        if (range.getEnd() > start && range.getEnd() <= end && !(value instanceof OrderByElement)) {
                            result = Result.ATTACK;
                            logger.trace("Splitted range:" + range + " query part:" + getRange(range));
                        }
                        // Ranges wholly outside the element are left for later elements.
                        continue;
                    }
                    // Fully contained ranges are consumed and recorded, and invalidRightExpression
                    // reads the last one recorded.
                    if (range.getEnd() <= end) {
                        if (logger.isTraceEnabled()) {
                            logger.trace(
                                    "Range:" + range + " = " + getRange(range) + " found in:" + value.getClass());
                        }
                        removedRanges.add(range);
                        iterator.remove();
                    } else if (!(result == Result.ATTACK) && (value instanceof OrderByElement)) {
                        result = Result.ORDER_BY_ELEMENT;
                    } else {
                        // Weakest link
                        result = Result.ATTACK;
                        logger.trace("Splitted range:" + range + " query part:" + getRange(range));
                    }
                }
            } else {
                // An element whose text is not found consumes nothing, so its ranges are left for
                // later elements or for the leftover test.
                logger.warn("Cannot find value:" + value);
            }
        }
    }

    /**
     * The cursor is anchored at the whole Select, and its body is then searched from there.
     */
    @Override
    public void visit(Select select) {
        if (select != null) {
            moveCursor(select);
            visit(select.getSelectBody());
        }
    }

    /**
     * Children are checked in this order: joins, limit, order by, where, main table, then the
     * table list. Matches are consumed as they are found, so an element checked earlier takes
     * ranges that a later element would also contain.
     */
    @Override
    public void visit(Delete delete) {
        moveCursor(delete);
        visitJoins(delete.getJoins());
        checkSingleElement(delete.getLimit());
        visitOrderByElementList(delete, delete.getOrderByElements());
        visitWhereExpression(delete.getWhere());
        checkSingleElement(delete.getTable());
        visitSingleElementList(delete.getTables());
    }

    private void visitJoins(List<Join> joins) {
        if (joins != null) {
            for (Iterator<Join> joinsIt = joins.iterator(); joinsIt.hasNext();) {
                visitJoin(joinsIt.next());
            }
        }
    }

    /**
     * The ON expression, the right item and the USING columns are each searched from the current
     * start, not from the end of the part before.
     */
    private void visitJoin(Join join) {
        if (join != null) {
            visitExpression(join.getOnExpression());
            join.getRightItem().accept(this);
            visitColumns(join.getUsingColumns());
        }
    }

    /**
     * When an ORDER BY clause holding every element is found, the elements are searched from
     * inside it, so an ordering column does not match an earlier occurrence of its name in the
     * select list.
     */
    private void visitOrderByElementList(Object upperElement, List<OrderByElement> values) {
        if (values != null) {
            boolean subRange = addOrderBySubRange(upperElement, values);
            for (OrderByElement object : values) {
                // A parenthesised ordering expression is walked first, so the ranges inside it are
                // matched against its parts; the element as a whole is checked afterwards unless
                // that walk has already set an attack.
                if (object.getExpression() instanceof Parenthesis) {
                    object.getExpression().accept(this);
                    // Only if the element has not been marked attack.
                    if (result != Result.ATTACK) {
                        checkSingleElement(object);
                    }
                } else {
                    checkSingleElement(object);
                }
            }
            // The sub range is popped only when addOrderBySubRange pushed one, which keeps the
            // stack balanced.
            if (subRange) {
                removeSubRange();
            }
        }
    }

    private void visitSingleElementList(List<?> values) {
        if (values != null) {
            for (Object object : values) {
                checkSingleElement(object);
            }
        }
    }

    /**
     * Each expression is searched after the end of the last one that was found, so repeated texts
     * match successive positions. Example: for 1, 1 starting at index p, the first 1 matches at p,
     * the next search starts at p + 1 and the second 1 matches at p + 3. At most one follow-on
     * range is on the stack at a time, and it is popped at the end.
     */
    private void visitExpressions(List<? extends Expression> exp) {
        if (exp != null) {
            int end = getEnd();
            Range added = null;
            for (Expression expression : exp) {
                Range range = visitExpression(expression);
                if (range != null) {
                    // Remove the range added if the range has been added,
                    if (added != null) {
                        removeSubRange();
                    }
                    // The next expressions are searched after this one
                    addSubRange(range.getStart() + range.getEnd(), end);
                    added = range;

                }
            }
            if (added != null) {
                removeSubRange();
            }
        }
    }

    private Range visitExpression(Expression exp) {
        return visitExpression(exp, -1);
    }

    /**
     * Visits the expression inside a sub range that starts where the expression is found in the query.
     *
     * @param exp
     *            is the expression attempted to be visited.
     * @param minimun
     *            is the minimum index that must be valid when searching the expression in the string. It cannot be
     *            smaller than this index.
     * @return the sub range used for the expression, or null if there is no expression.
     */
    private Range visitExpression(Expression exp, int minimun) {
        // Pushes a sub range at the expression's own text, found from the later of the current
        // start and minimun, so its children are searched inside it; the popped Range is returned
        // so that callers can continue after it.
        if (exp != null) {
            addSubRange(exp, minimun);
            exp.accept(this);
            return removeSubRange();
        }
        return null;
    }

    private void addSubRange(Object object, int minimun) {
        String toString = object.toString();
        int start = getStart(toString, minimun);
        addSubRange(start, toString.length());
    }

    private void addSubRange(int start, int length) {
        subRange.add(new Range(start, length));
    }

    /**
     * Pops the innermost sub range; each caller must pop exactly what it pushed, or later searches
     * start from the wrong place.
     */
    private Range removeSubRange() {
        return subRange.remove(subRange.size() - 1);
    }

    /**
     * Order: tables, columns, new values, FROM item, joins, limit, order by, RETURNING, where,
     * then any sub-select.
     */
    @Override
    public void visit(Update update) {
        moveCursor(update);
        visitSingleElementList(update.getTables());
        visitColumns(update.getColumns());
        visitExpressions(update.getExpressions());
        if (update.getFromItem() != null) {
            update.getFromItem().accept(this);
        }
        visitJoins(update.getJoins());
        checkSingleElement(update.getLimit());
        visitOrderByElementList(update, update.getOrderByElements());
        visitReturningExpressionList(update.getReturningExpressionList());
        if (update.isReturningAllColumns()) {
            // For RETURNING *, the first * at or after the current start is checked.
            checkSingleElement("*");
        }
        visitWhereExpression(update.getWhere());
        visit(update.getSelect());
    }

    /**
     * Order: table, columns, ON DUPLICATE columns, the values or row list, duplicate update
     * values, RETURNING, then any sub-select.
     */
    @Override
    public void visit(Insert insert) {
        moveCursor(insert);
        checkSingleElement(insert.getTable());
        visitColumns(insert.getColumns());
        visitColumns(insert.getDuplicateUpdateColumns());
        if (insert.getItemsList() != null) {
            insert.getItemsList().accept(this);
        }
        visitExpressions(insert.getDuplicateUpdateExpressionList());
        visitReturningExpressionList(insert.getReturningExpressionList());
        if (insert.isReturningAllColumns()) {
            checkSingleElement("*");
        }
        visit(insert.getSelect());
    }

    private void visitReturningExpressionList(List<SelectExpressionItem> items) {
        if (items != null) {
            for (SelectExpressionItem selectExpressionItem : items) {
                selectExpressionItem.accept(this);
            }
        }
    }

    /**
     * Order: table, columns, SET expressions, then the row list.
     */
    @Override
    public void visit(Replace replace) {
        moveCursor(replace);
        checkSingleElement(replace.getTable());
        visitColumns(replace.getColumns());
        visitExpressions(replace.getExpressions());
        if (replace.getItemsList() != null) {
            replace.getItemsList().accept(this);
        }
    }

    /**
     * For DROP, TRUNCATE, CREATE INDEX and ALTER, only the named object is checked; ranges
     * elsewhere in such a statement are decided by the leftover test in iterate().
     */
    @Override
    public void visit(Drop drop) {
        moveCursor(drop);
        checkSingleElement(drop.getName());
    }

    @Override
    public void visit(Truncate truncate) {
        moveCursor(truncate);
        checkSingleElement(truncate.getTable());
    }

    @Override
    public void visit(CreateIndex createIndex) {
        moveCursor(createIndex);
        checkSingleElement(createIndex.getTable());
    }

    /**
     * Besides the table name, only an AS SELECT part is walked.
     */
    @Override
    public void visit(CreateTable createTable) {
        moveCursor(createTable);
        checkSingleElement(createTable.getTable());
        if (createTable.getSelect() != null) {
            createTable.getSelect().accept(this);
        }
    }

    @Override
    public void visit(CreateView createView) {
        moveCursor(createView);
        checkSingleElement(createView.getView());
        if (createView.getSelect() != null) {
            createView.getSelect().accept(this);
        }
    }

    /**
     * The view name is checked, then the new select body is walked.
     */
    @Override
    public void visit(AlterView alterView) {
        moveCursor(alterView);
        checkSingleElement(alterView.getView());
        visit(alterView.getSelectBody());
    }

    private void visit(SelectBody body) {
        if (body != null) {
            body.accept(this);
        }
    }

    @Override
    public void visit(Alter alter) {
        moveCursor(alter);
        checkSingleElement(alter.getTable());
    }

    /**
     * Each inner statement's own visit usually calls moveCursor, which restarts searches at the
     * first occurrence of that statement's text.
     */
    @Override
    public void visit(Statements stmts) {
        if (stmts != null) {
            List<Statement> statements = stmts.getStatements();
            for (Statement statement : statements) {
                statement.accept(this);
            }
        }
    }

    /**
     * The argument list is walked as an ExpressionList, with each argument searched after the one
     * before.
     */
    @Override
    public void visit(Execute execute) {
        moveCursor(execute);
        visit(execute.getExprList());
    }

    @Override
    public void visit(SetStatement set) {
        moveCursor(set);
        visitExpression(set.getExpression());
    }

    /**
     * Order: target table, source table, ON condition, source alias, INSERT branch, UPDATE branch,
     * then any source select. The UPDATE branch's conditions count as WHERE expressions for
     * visitMonitoredBinary.
     */
    @Override
    public void visit(Merge merge) {
        moveCursor(merge);
        checkSingleElement(merge.getTable());
        checkSingleElement(merge.getUsingTable());
        visitExpression(merge.getOnCondition());
        visitAlias(merge.getUsingAlias());
        MergeInsert insert = merge.getMergeInsert();
        if (insert != null) {
            visitExpressions(insert.getValues());
            visitColumns(insert.getColumns());
        }
        MergeUpdate update = merge.getMergeUpdate();
        if (update != null) {
            visitExpressions(update.getValues());
            visitColumns(update.getColumns());
            visitWhereExpression(update.getWhereCondition());
            visitWhereExpression(update.getDeleteWhereCondition());
            visitExpressions(update.getValues());
        }
        visit(merge.getUsingSelect());
    }

    /**
     * The whole select is pushed first, so each clause of a nested select is searched from where
     * that select starts. Clauses follow a fixed order: select items, GROUP BY, joins, FROM item,
     * WHERE, LIMIT, HAVING, OFFSET, ORDER BY, FETCH.
     */
    @Override
    public void visit(PlainSelect plainSelect) {
        addSubRange(plainSelect, -1);
        visit(plainSelect.getSelectItems());
        if (plainSelect.getGroupBy() != null) {
            plainSelect.getGroupBy().accept(this);
        }
        visitJoins(plainSelect.getJoins());
        if (plainSelect.getFromItem() != null) {
            plainSelect.getFromItem().accept(this);
        }
        visitWhereExpression(plainSelect.getWhere());
        checkSingleElement(plainSelect.getLimit());
        visitExpression(plainSelect.getHaving());
        checkSingleElement(plainSelect.getOffset());
        visitOrderByElementList(plainSelect, plainSelect.getOrderByElements());
        checkSingleElement(plainSelect.getFetch());
        removeSubRange();
    }

    /**
     * Only comparisons reached while this runs get the right-hand-side test in
     * visitMonitoredBinary.
     */
    private void visitWhereExpression(Expression expression) {
        whereExpression = true;
        visitExpression(expression);
        whereExpression = false;
    }

    private void visit(List<SelectItem> items) {
        if (items != null) {
            for (SelectItem selectItem : items) {
                selectItem.accept(this);
            }
        }
    }

    /**
     * The set operation's ORDER BY, LIMIT, OFFSET and FETCH are checked before the member selects,
     * so they take their ranges first.
     */
    @Override
    public void visit(SetOperationList setOpList) {
        visitOrderByElementList(setOpList, setOpList.getOrderByElements());
        checkSingleElement(setOpList.getLimit());
        checkSingleElement(setOpList.getOffset());
        checkSingleElement(setOpList.getFetch());
        List<SelectBody> selects = setOpList.getSelects();
        if (selects != null) {
            for (SelectBody body : selects) {
                body.accept(this);
            }
        }
    }

    /**
     * The body of the WITH item is walked, then its column list is walked as select items.
     */
    @Override
    public void visit(WithItem withItem) {
        visit(withItem.getSelectBody());
        visit(withItem.getWithItemList());
    }

    private void visitColumns(List<Column> columns) {
        if (columns != null) {
            for (Column column : columns) {
                visit(column);
            }
        }
    }

    /**
     * A column is always checked as one element.
     */
    @Override
    public void visit(Column tableColumn) {
        checkSingleElement(tableColumn);
    }

    /**
     * The sub-select's text is pushed, so its body is searched from inside it, and popped once the
     * body is done.
     */
    @Override
    public void visit(SubSelect subSelect) {
        addSubRange(subSelect, -1);
        if (subSelect != null) {
            visit(subSelect.getSelectBody());
        }
        removeSubRange();
    }

    /**
     * Literal and parameter nodes are leaves checked as one element: a tainted range has to start
     * and end within the same node, or the node's bounds split it and it becomes an attack.
     */
    @Override
    public void visit(NullValue nullValue) {
        checkSingleElement(nullValue);
    }

    /**
     * A function call is checked whole; its arguments are not walked one by one.
     */
    @Override
    public void visit(Function function) {
        checkSingleElement(function);
    }

    @Override
    public void visit(SignedExpression signedExpression) {
        checkSingleElement(signedExpression);
    }

    @Override
    public void visit(JdbcParameter jdbcParameter) {
        checkSingleElement(jdbcParameter);
    }

    @Override
    public void visit(JdbcNamedParameter jdbcNamedParameter) {
        checkSingleElement(jdbcNamedParameter);
    }

    @Override
    public void visit(DoubleValue doubleValue) {
        checkSingleElement(doubleValue);
    }

    @Override
    public void visit(LongValue longValue) {
        checkSingleElement(longValue);
    }

    @Override
    public void visit(HexValue hexValue) {
        checkSingleElement(hexValue);
    }

    @Override
    public void visit(DateValue dateValue) {
        checkSingleElement(dateValue);
    }

    @Override
    public void visit(TimeValue timeValue) {
        checkSingleElement(timeValue);
    }

    @Override
    public void visit(TimestampValue timestampValue) {
        checkSingleElement(timestampValue);
    }

    /**
     * Only the inner expression is walked; the parentheses themselves belong to no element.
     */
    @Override
    public void visit(Parenthesis parenthesis) {
        parenthesis.getExpression().accept(this);
    }

    /**
     * A string literal is one element, quotes included, so a range kept within its content is
     * consumed here.
     */
    @Override
    public void visit(StringValue stringValue) {
        checkSingleElement(stringValue);
    }

    @Override
    public void visit(Addition addition) {
        visitBinary(addition);
    }

    @Override
    public void visit(Division division) {
        visitBinary(division);
    }

    @Override
    public void visit(Multiplication multiplication) {
        visitBinary(multiplication);
    }

    @Override
    public void visit(Subtraction subtraction) {
        visitBinary(subtraction);
    }

    /**
     * The right side is searched from the end of the left side. Example: in a = a, the second a is
     * matched after the first.
     */
    public void visitBinary(BinaryExpression expression) {
        Range left = visitExpression(expression.getLeftExpression());
        visitExpression(expression.getRightExpression(), left.getStart() + left.getEnd());
    }

    /**
     * AND and OR are split into operands too. Example: in x = 1 AND y = 2, a range over 1 AND y
     * starts inside the literal 1 and runs past it, which sets ATTACK.
     */
    @Override
    public void visit(AndExpression andExpression) {
        visitBinary(andExpression);
    }

    @Override
    public void visit(OrExpression orExpression) {
        visitBinary(orExpression);
    }

    /**
     * BETWEEN is checked whole, not by operand, so the ranges inside it are consumed without the
     * right-hand-side test.
     */
    @Override
    public void visit(Between between) {
        checkSingleElement(between);
    }

    /**
     * Counts the ranges before and after the walk. Inside a WHERE, a comparison that consumed any
     * range and whose right side invalidRightExpression rejects sets ATTACK. Example: id = 5
     * consuming a range leaves result alone, because a LongValue is none of the rejected types.
     */
    private void visitMonitoredBinary(BinaryExpression binaryExpression) {
        int previous = ranges.size();
        visitBinary(binaryExpression);
        int actual = ranges.size();
        if (whereExpression) {
            if (actual < previous) {
                if (invalidRightExpression(binaryExpression.getRightExpression())) {
                    this.result = Result.ATTACK;
                }
            }
        }
    }

    /**
     * =, >, >=, <= and <> all go through this test.
     */
    @Override
    public void visit(EqualsTo equalsTo) {
        visitMonitoredBinary(equalsTo);
    }

    /**
     * A user variable is always rejected. A column is rejected unless it looks like a
     * double-quoted token. A function is rejected when the text of the last consumed range holds
     * its name, or when the same rules reject any of its parameters.
     */
    private boolean invalidRightExpression(Expression ex) {
        if (ex instanceof UserVariable) {
            return true;
        } else if (ex instanceof Column) {
            return isNotCouchBaseLiteral(ex.toString());
        } else if (ex instanceof Function) {
            // Should be the last remove range
            TaintedRange last = removedRanges.get(removedRanges.size() - 1);
            // removedRanges has at least one entry here, because this test runs only after ranges
            // shrank during checkSingleElement, which records every range it removes.
            String range = getRange(last);
            // The tainted part contains the function name
            if (range.contains(((Function)ex).getName())) {
                return true;
            }
            ExpressionList expressions = ((Function)ex).getParameters();
            if (expressions != null) {
                for (Expression ex2 : expressions.getExpressions()) {
                    if (invalidRightExpression(ex2)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns false only for text longer than two characters that starts and ends with a double
     * quote and holds no whitespace. Example: "abc" gives false, while "a b", abc and "" give
     * true.
     */
    private boolean isNotCouchBaseLiteral(String value) {
        return value.length() <= 2 || value.charAt(0) != '"' || value.charAt(value.length() - 1) != '"'
                || whitespaceMatcher.matcher(value).find();
    }

    @Override
    public void visit(GreaterThan greaterThan) {
        visitMonitoredBinary(greaterThan);
    }

    @Override
    public void visit(GreaterThanEquals greaterThanEquals) {
        visitMonitoredBinary(greaterThanEquals);
    }

    /**
     * IN is checked whole, so the list items are not matched one by one.
     */
    @Override
    public void visit(InExpression inExpression) {
        checkSingleElement(inExpression);
    }

    @Override
    public void visit(IsNullExpression isNullExpression) {
        checkSingleElement(isNullExpression);
    }

    @Override
    public void visit(LikeExpression likeExpression) {
        visitBinary(likeExpression);
    }

    /**
     * Unlike the other comparisons, < is checked whole and gets no right-hand-side test.
     */
    @Override
    public void visit(MinorThan minorThan) {
        checkSingleElement(minorThan);
    }

    @Override
    public void visit(MinorThanEquals minorThanEquals) {
        visitMonitoredBinary(minorThanEquals);
    }

    @Override
    public void visit(NotEqualsTo notEqualsTo) {
        visitMonitoredBinary(notEqualsTo);
    }

    /**
     * Only the ELSE, switch and WHEN parts are checked, each as a whole; missing parts are ignored
     * by checkSingleElement.
     */
    @Override
    public void visit(CaseExpression caseExpression) {
        checkSingleElement(caseExpression.getElseExpression());
        checkSingleElement(caseExpression.getSwitchExpression());
        List<WhenClause> clauses = caseExpression.getWhenClauses();
        if (clauses != null) {
            for (WhenClause whenClause : clauses) {
                checkSingleElement(whenClause);
            }
        }
    }

    @Override
    public void visit(WhenClause whenClause) {
        checkSingleElement(whenClause);
    }

    @Override
    public void visit(ExistsExpression existsExpression) {
        checkSingleElement(existsExpression);
    }

    /**
     * Only the sub-select is walked; the operator and its left side are not checked here.
     */
    @Override
    public void visit(AllComparisonExpression allComparisonExpression) {
        visit(allComparisonExpression.getSubSelect());
    }

    @Override
    public void visit(AnyComparisonExpression anyComparisonExpression) {
        visit(anyComparisonExpression.getSubSelect());
    }

    @Override
    public void visit(Concat concat) {
        visitBinary(concat);
    }

    @Override
    public void visit(Matches matches) {
        visitBinary(matches);
    }

    @Override
    public void visit(BitwiseAnd bitwiseAnd) {
        visitBinary(bitwiseAnd);
    }

    @Override
    public void visit(BitwiseOr bitwiseOr) {
        visitBinary(bitwiseOr);
    }

    @Override
    public void visit(BitwiseXor bitwiseXor) {
        visitBinary(bitwiseXor);
    }

    /**
     * A cast is checked whole, including its target type.
     */
    @Override
    public void visit(CastExpression cast) {
        checkSingleElement(cast);
    }

    @Override
    public void visit(Modulo modulo) {
        visitBinary(modulo);
    }

    /**
     * Order: default value, main expression, offset, KEEP, partition list, then ordering, which
     * may push an ORDER BY sub range of its own.
     */
    @Override
    public void visit(AnalyticExpression aexpr) {
        visitExpression(aexpr.getDefaultValue());
        visitExpression(aexpr.getExpression());
        visitExpression(aexpr.getOffset());
        visitExpression(aexpr.getKeep());
        ExpressionList list = aexpr.getPartitionExpressionList();
        if (list != null) {
            list.accept(this);
        }
        visitOrderByElementList(aexpr, aexpr.getOrderByElements());
    }

    /**
     * Only the expression is walked; the extracted field name is not checked.
     */
    @Override
    public void visit(ExtractExpression eexpr) {
        visitExpression(eexpr.getExpression());
    }

    @Override
    public void visit(IntervalExpression iexpr) {
        checkSingleElement(iexpr);
    }

    @Override
    public void visit(OracleHierarchicalExpression oexpr) {
        checkSingleElement(oexpr);
    }

    @Override
    public void visit(RegExpMatchOperator rexpr) {
        visitBinary(rexpr);
    }

    @Override
    public void visit(JsonExpression jsonExpr) {
        checkSingleElement(jsonExpr);
    }

    @Override
    public void visit(RegExpMySQLOperator regExpMySQLOperator) {
        visitBinary(regExpMySQLOperator);
    }

    /**
     * A user variable is checked whole here; in a WHERE comparison it is also always rejected as a
     * right side.
     */
    @Override
    public void visit(UserVariable var) {
        checkSingleElement(var);
    }

    @Override
    public void visit(NumericBind bind) {
        checkSingleElement(bind);
    }

    @Override
    public void visit(KeepExpression aexpr) {
        checkSingleElement(aexpr);
    }

    @Override
    public void visit(MySQLGroupConcat groupConcat) {
        checkSingleElement(groupConcat);
    }

    @Override
    public void visit(RowConstructor rowConstructor) {
        checkSingleElement(rowConstructor);
    }

    @Override
    public void visit(OracleHint hint) {
        checkSingleElement(hint);
    }

    @Override
    public void visit(TimeKeyExpression timeKeyExpression) {
        checkSingleElement(timeKeyExpression);
    }

    @Override
    public void visit(DateTimeLiteralExpression literal) {
        checkSingleElement(literal);
    }

    @Override
    public void visit(Table tableName) {
        checkSingleElement(tableName);
    }

    /**
     * The left item is walked, then each join; the join list is iterated directly.
     */
    @Override
    public void visit(SubJoin subjoin) {
        if (subjoin.getLeft() != null) {
            subjoin.getLeft().accept(this);
        }
        List<Join> joins = subjoin.getJoinList();
        for (Join join : joins) {
            visitJoin(join);
        }
    }

    /**
     * The sub-select is walked, then the alias and pivot are checked.
     */
    @Override
    public void visit(LateralSubSelect lateralSubSelect) {
        visit(lateralSubSelect.getSubSelect());
        visitAlias(lateralSubSelect.getAlias());
        visit(lateralSubSelect.getPivot());
    }

    private void visitAlias(Alias alias) {
        checkSingleElement(alias);
    }

    /**
     * The alias and pivot are checked first, then each row of values.
     */
    @Override
    public void visit(ValuesList valuesList) {
        visitAlias(valuesList.getAlias());
        visit(valuesList.getPivot());
        MultiExpressionList multi = valuesList.getMultiExpressionList();
        if (multi != null) {
            multi.accept(this);
        }
    }

    /**
     * Only the alias and pivot are checked; ranges inside the function call itself are left to the
     * leftover test.
     */
    @Override
    public void visit(TableFunction tableFunction) {
        visitAlias(tableFunction.getAlias());
        visit(tableFunction.getPivot());
    }

    @Override
    public void visit(ExpressionList expressionList) {
        if (expressionList != null) {
            visitExpressions(expressionList.getExpressions());
        }
    }

    /**
     * The whole list is pushed as one sub range; each row starts searching again from the start of
     * the list, since visitExpressions pops its follow-on range when a row ends.
     */
    @Override
    public void visit(MultiExpressionList multiExprList) {
        addSubRange(multiExprList, -1);
        List<ExpressionList> list = multiExprList.getExprList();
        if (list != null) {
            for (ExpressionList expressionList : list) {
                visit(expressionList);
            }
        }
        removeSubRange();
    }

    @Override
    public void visit(AllColumns allColumns) {
        checkSingleElement(allColumns);
    }

    @Override
    public void visit(AllTableColumns allTableColumns) {
        checkSingleElement(allTableColumns);
    }

    /**
     * Only the expression is walked; an alias is not checked here.
     */
    @Override
    public void visit(SelectExpressionItem selectExpressionItem) {
        visitExpression(selectExpressionItem.getExpression());
    }

    @Override
    public void visit(ParenthesisFromItem aThis) {
        aThis.getFromItem().accept(this);
    }

    @Override
    public void visit(BitwiseRightShift aThis) {
        visitBinary(aThis);
    }

    @Override
    public void visit(BitwiseLeftShift aThis) {
        visitBinary(aThis);
    }

    @Override
    public void visit(JsonOperator jsonExpr) {
        visitBinary(jsonExpr);
    }

    @Override
    public void visit(ValueListExpression valueList) {
        if (valueList.getExpressionList() != null) {
            valueList.getExpressionList().accept(this);
        }
    }

    /**
     * The NOT keyword belongs to no element; only the negated expression is walked.
     */
    @Override
    public void visit(NotExpression aThis) {
        if (aThis.getExpression() != null) {
            aThis.getExpression().accept(this);
        }
    }

    @Override
    public void visit(Commit commit) {
        checkSingleElement(commit);
    }

    /**
     * UPSERT, USE and PIVOT XML check nothing, so every range in them is decided by the leftover
     * test in iterate().
     */
    @Override
    public void visit(Upsert upsert) {
    }

    @Override
    public void visit(UseStatement use) {
    }

    /**
     * The cursor is anchored at the block, then each inner statement is walked in turn.
     */
    @Override
    public void visit(Block block) {
        moveCursor(block);
        visit(block.getStatements());
    }

    /**
     * OK means every range was matched or accepted; UNKNOWN is the starting value and covers parse
     * errors and unmatched ranges; SUSPICIOUS_ERROR comes from a parse error inside tainted text;
     * ORDER_BY_ELEMENT marks a range that runs past an ORDER BY element.
     */
    public static enum Result {OK, UNKNOWN, SUSPICIOUS_ERROR, ATTACK, ORDER_BY_ELEMENT}

    /**
     * A null pivot is ignored; the alias and the FOR columns are checked.
     */
    @Override
    public void visit(Pivot pivot) {
        if (pivot != null) {
            visitAlias(pivot.getAlias());
            visitColumns(pivot.getForColumns());
        }
    }

    @Override
    public void visit(PivotXml pivot) {
    }

    /**
     * Plain GROUP BY expressions are searched in sequence; each grouping set is walked when it is
     * an expression or an expression list, and any other kind is skipped.
     */
    @Override
    public void visit(GroupByElement groupBy) {
        visitExpressions(groupBy.getGroupByExpressions());
        List groupSet = groupBy.getGroupingSets();
        for (Iterator it = groupSet.iterator(); it.hasNext();) {
            Object object = it.next();
            if (object instanceof Expression) {
                ((Expression) object).accept(this);
            } else if (object instanceof ExpressionList) {
                ((ExpressionList) object).accept(this);
            }
        }
    }

    @Override
    public void visit(NamedExpressionList namedExpressionList) {
        visitExpressions(namedExpressionList.getExpressions());
    }

    @Override
    public void visit(NextValExpression aThis) {
        checkSingleElement(aThis);
    }

    /**
     * Only the collated expression is walked; the collation name is not checked.
     */
    @Override
    public void visit(CollateExpression aThis) {
        visitExpression(aThis.getLeftExpression());
    }

    @Override
    public void visit(SimilarToExpression aThis) {
        visitBinary(aThis);
    }

    @Override
    public void visit(Comment comment) {
        checkSingleElement(comment);
    }

    @Override
    public void visit(ShowColumnsStatement set) {
        checkSingleElement(set);
    }

    /**
     * The cursor is anchored at the statement, then its expressions are searched in sequence.
     */
    @Override
    public void visit(ValuesStatement values) {
        moveCursor(values);
        visitExpressions(values.getExpressions());
    }

    /**
     * The whole DESCRIBE text is one element, so any range that lies fully inside it is consumed.
     */
    @Override
    public void visit(DescribeStatement describe) {
        moveCursor(describe);
        checkSingleElement(describe);
    }

    /**
     * The inner statement is walked, and its own visit anchors the cursor.
     */
    @Override
    public void visit(ExplainStatement aThis) {
        if (aThis.getStatement() != null) {
            aThis.getStatement().accept(this);
        }
    }

    @Override
    public void visit(ShowStatement aThis) {
        checkSingleElement(aThis);
    }

}
