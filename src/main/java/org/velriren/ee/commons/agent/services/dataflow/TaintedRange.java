/*
 * One tainted span of a value, tied to the InputInfo it came from and to a set of SecureMarks.
 * Copies made by copy or copyWithRange share the InputInfo but get their own Range and their own
 * copy of the marks, so marking a copy leaves the original unchanged. The parameter getters read
 * through the InputInfo and return null for ranges built by buildFromRange, which have no input.
 */
package org.velriren.ee.commons.agent.services.dataflow;

import java.util.HashSet;
import java.util.Set;

import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.threat.VulnerabilityOrigin;

/**
 * A [start, end) part of a tainted value and the input it comes from. Copies share the input, so
 * they return the same parameter value instance.
 */
public class TaintedRange implements VulnerabilitySource, Ranged, Comparable<TaintedRange> {

    private final InputInfo input;

    private final Range range;

    private final Set<SecureMark> secureMarks;

    public TaintedRange(final InputInfo input, final int start, final int end) {
        // Starts with an empty, small, mutable mark set that belongs to this range alone.
        this(input, new Range(start, end), new HashSet<SecureMark>(2));
    }

    private TaintedRange(final InputInfo input, final Range range, final Set<SecureMark> secureMarks) {
        this.input = input;
        this.range = range;
        this.secureMarks = secureMarks;
    }

    /**
     * A range with no input behind it.
     */
    public static TaintedRange buildFromRange(final int start, final int end) {
        return new TaintedRange(null, start, end);
    }

    public TaintedRange copy() {
        return copyWithRange(range.start, range.end);
    }

    public TaintedRange copyWithRange(final int start, final int end) {
        return new TaintedRange(input, new Range(start, end), new HashSet<SecureMark>(secureMarks));
    }

    public Range getRange() {
        return range;
    }

    @Override
    public int getStart() {
        return range.start;
    }

    @Override
    public int getEnd() {
        return range.end;
    }

    @Override
    public String getParameterName() {
        return input != null ? input.getName() : null;
    }

    @Override
    public String getParameterValue() {
        return input != null ? input.getValue() : null;
    }

    @Override
    public VulnerabilityOriginType getParameterType() {
        return input != null ? input.getType() : null;
    }

    @Override
    public VulnerabilityOrigin getVulnerabilityOrigin() {
        return input != null ? input.getOrigin() : null;
    }

    /**
     * The live set: marks added to it stay on this range.
     */
    @Override
    public Set<SecureMark> getSecureMarks() {
        return secureMarks;
    }

    /**
     * Signed distance between the starts.
     */
    @Override
    public int compareTo(final TaintedRange o) {
        // Orders by start only: [2,9) sorts before [5,6), and two ranges with equal starts compare
        // as equal whatever their ends.
        return range.start - o.range.start;
    }

    @Override
    public String toString() {
        // Example: a range over 0 to 4 prints "TaintedRange [0,4)", then the input's
        // origin:type:name text when an input exists, and the mark set only when it is not empty.
        return "TaintedRange " + range + (input != null ? " " + input : "") + (secureMarks.isEmpty() ? "" : " " + secureMarks);
    }

}
