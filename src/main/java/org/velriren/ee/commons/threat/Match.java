package org.velriren.ee.commons.threat;

import org.velriren.ee.commons.agent.services.dataflow.TaintedRange;

/**
 * Match representation.
 * 
 * 
 */
public class Match {

    /**
     * All fields are final, so an instance never changes.
     */
    final String desc;

    final double score;

    final TaintedRange matched;

    /**
     * Constructor.
     * 
     * @param desc
     *            description
     * @param score
     *            score
     */
    public Match(String desc, double score) {
        // Builds a match with no tainted range.
        this(desc, score, null);
    }

    /**
     * Builds a Match instance.
     * 
     * @param desc
     *            description
     * @param score
     *            score
     * @param matched
     *            matched range
     */
    public Match(String desc, double score, TaintedRange matched) {
        this.desc = desc;
        this.score = score;
        this.matched = matched;
    }

    /**
     * @return a instance of this class
     * @param range
     *            range
     */
    public Match range(TaintedRange range) {
        // Returns a new instance with the given range, leaving this one unchanged.
        return new Match(desc, score, range);
    }

    public String getDesc() {
        return desc;
    }

    public double getScore() {
        return score;
    }

    public TaintedRange getMatched() {
        return matched;
    }

    @Override
    public String toString() {
        // The description is omitted when null, and the range is never printed. Example: "Match
        // [desc=x, score=0.5]".
        StringBuilder builder = new StringBuilder();
        builder.append("Match [");
        if (desc != null) {
            builder.append("desc=");
            builder.append(desc);
            builder.append(", ");
        }
        builder.append("score=");
        builder.append(score);
        builder.append("]");
        return builder.toString();
    }
}
