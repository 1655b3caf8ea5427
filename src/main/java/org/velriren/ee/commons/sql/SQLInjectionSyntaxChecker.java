/*
 * Scores a tainted SQL query by whether all of its tainted text sits inside ORDER BY clauses.
 * analyzeQuery parses a query that mentions ORDER and BY through Tainted2Query and caches the
 * result in ContextHolder under a private key, where get reads it and release clears it. It then
 * walks the SELECT with OrderByVisitorImpl, which deletes each tainted range it finds inside an
 * ORDER BY. An emptied range list yields a negative score; every other path returns 0.
 */
package org.velriren.ee.commons.sql;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.FromItemVisitor;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.LateralSubSelect;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.ParenthesisFromItem;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SelectVisitorAdapter;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.SubJoin;
import net.sf.jsqlparser.statement.select.SubSelect;
import net.sf.jsqlparser.statement.select.TableFunction;
import net.sf.jsqlparser.statement.select.ValuesList;

import org.velriren.ee.commons.agent.services.dataflow.SecureMarks;
import org.velriren.ee.commons.agent.services.dataflow.TaintedInfo;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedUtils;
import org.velriren.ee.commons.app.ContextHolder;

public class SQLInjectionSyntaxChecker {

	
	/**
	 * Object identity is the cache key, so only this class can read or clear the cached parse.
	 */
	private static final Object key = new Object();

	private SQLInjectionSyntaxChecker() {
		
	}

	
	
	
	static Tainted2Query get() {
		return (Tainted2Query) ContextHolder.getCachedData(key); 
	}



	public static void release() {
		ContextHolder.putCachedData(key, null);
	}

	public static int analyzeQuery(TaintedInfo<String> value) {
		String data = value.getValueAsString();
		String sValue = data != null ? data.toUpperCase() : "";
		// Cheap pre-check: only a query with ORDER followed by a space and a later BY is parsed;
		// the search runs on an upper-cased copy.
		int orderPos = sValue.indexOf("ORDER ");
		if (orderPos != -1) {
			int byPos = sValue.indexOf("BY", orderPos);
			if (byPos != -1) {
				Tainted2Query info = Tainted2Query.parse(value);
				// Cached before the error check, so get returns the parse even when it failed.
				ContextHolder.putCachedData(key, info);
				if (info.isError()) {
					return 0;
				}
				if (info.statement instanceof Select) {
					Select selectStatement = (Select) info.statement;
					// Copied so the visitor can remove entries without changing the parse's own
					// range list.
					List<String> ranges = new ArrayList<>(info.getSRanges());
					OrderByVisitorImpl orderByFinder = new OrderByVisitorImpl(ranges);
					selectStatement.getSelectBody().accept(orderByFinder);
					if (orderByFinder.empty()) {
						// Returns -10 when the value carries the SQL_OB secure mark and -3
						// otherwise, in both cases only when no range was left outside ORDER BY.
						if (value instanceof TaintedObject && TaintedUtils.isSecureForMark((TaintedObject) value, SecureMarks.SQL_OB)) {
							return -10;
						} else {
							return -3;
						}
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Shares one mutable range list across the whole walk, so a range found in any nested select
	 * counts as covered.
	 */
	public static class OrderByVisitorImpl extends SelectVisitorAdapter implements FromItemVisitor {

		private final List<String> ranges;

		public OrderByVisitorImpl(List<String> ranges) {
			this.ranges = ranges;
		}

		public void visit(SetOperationList setOpList) {

			List<SelectBody> selectBodies = setOpList.getSelects();
			if (selectBodies != null) {
				for (SelectBody selectBody : selectBodies) {
					selectBody.accept(this);
				}
			}
		}

		public void visit(PlainSelect plainSelect) {
			List<OrderByElement> elements = plainSelect.getOrderByElements();
			if (elements != null) {
				for (OrderByElement orderByElement : elements) {
					String value = orderByElement.toString();
					Iterator<String> iterator = ranges.iterator();
					while (iterator.hasNext()) {
						String range = iterator.next();
						// Substring test on the element's text: a range NAME is removed by the
						// element NAME DESC.
						if (value.contains(range)) {
							iterator.remove();
						}
					}				
				}
				//Ranges spanning several order by elements
				Iterator<String> iterator = ranges.iterator();
				while (iterator.hasNext()) {
					String range = iterator.next();
					if (range.indexOf(",") != -1) {
						// List.toString joins elements with a comma and space, so tainted NAME, ID
						// under ORDER BY NAME, ID matches [NAME, ID] even though neither element
						// alone contains it.
						String completeOrderBy = elements.toString();
						if (completeOrderBy.contains(range)) {
							iterator.remove();	
						}
					}					
				}
				
			}
			
			// Descends into the FROM item and joined items so ORDER BY clauses in subqueries are
			// checked too; visits to tables and other from-items do nothing.
			if (plainSelect.getFromItem() != null) {
				plainSelect.getFromItem().accept(this);
			}

			if (plainSelect.getJoins() != null) {
				for (Iterator<Join> joinsIt = plainSelect.getJoins().iterator(); joinsIt.hasNext(); ) {
					Join join = joinsIt.next();
					join.getRightItem().accept(this);
				}
			}
		}

		public boolean empty() {
			return ranges.isEmpty();
		}

		public void visit(Table tableName) {
		}

		public void visit(SubSelect subSelect) {
			subSelect.getSelectBody().accept(this);
		}

		public void visit(SubJoin subjoin) {
		}

		public void visit(LateralSubSelect lateralSubSelect) {
		}

		public void visit(ValuesList valuesList) {
		}

		public void visit(TableFunction tableFunction) {
		}

		public void visit(ParenthesisFromItem aThis) {
		}

	}

}
