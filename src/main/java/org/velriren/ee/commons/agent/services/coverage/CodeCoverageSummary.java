/*
 * Holds totals per coverage type, each graded with a letter mark from its covered percentage. The
 * entries live in a mutable list that callers fill through getTypeSummaries.
 */
package org.velriren.ee.commons.agent.services.coverage;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class CodeCoverageSummary {

	public enum Mark {
		A, B, C, D, E, F, U;
		
		/**
		 * The percentage uses integer division, so it truncates: 2 of 3 gives 66 and mark B, and
		 * 59 of 100 gives C. A total of zero or less gives U.
		 */
		public static Mark evaluate(int covered, int total) {
			if(total<=0) {
				return Mark.U;
			}
			int percent = 100*covered/total;
			if (percent<30) {
				return Mark.F;
			}
			if (percent<40) {
				return Mark.E;
			}
			if (percent<50) {
				return Mark.D;
			}
			if (percent<60) {
				return Mark.C;
			}
			if (percent<70) {
				return Mark.B;
			}
			return Mark.A;
		}
	}

	public static class CodeCoverageTypeSummary {
		private final Mark mark;
		private final CoverageType type;
		private final int total;
		private final int covered;
		public CodeCoverageTypeSummary(Mark mark, CoverageType type, int covered, int total) {
			super();
			this.mark = mark;
			this.type = type;
			this.covered = covered;
			this.total = total;
		}
		
		public Mark getMark() {
			return this.mark;
		}

		public CoverageType getType() {
			return this.type;
        }

		public int getTotal() {
			return this.total;
		}

		public int getCovered() {
			return this.covered;
		}

		public String getPercent() {
	        // Formats with one decimal place: 1 of 3 gives "33.3". A covered count of zero
	        // short-circuits to "0.0".
	        NumberFormat formatter = new DecimalFormat("#0.0");
			return formatter.format(covered==0? 0: 100.0*covered/total);
        }
	}

	/**
	 * This mutable list is returned directly by getTypeSummaries, which is the only way entries
	 * get added.
	 */
	List<CodeCoverageTypeSummary> summaries = new ArrayList<>();

	public List<CodeCoverageTypeSummary> getTypeSummaries() {
		return this.summaries;
	}

	public CodeCoverageTypeSummary getTypeSummary(CoverageType type) {
		for (CodeCoverageTypeSummary codeCoverageTypeSummary : this.summaries) {
			// Compares enum constants by identity, returns the first match, or returns null when
			// the type has no entry.
			if(codeCoverageTypeSummary.type==type) {
				return codeCoverageTypeSummary;
			}
		}
		return null;
	}

}
