/*
 * Value type for a half-open span; both bounds are final, so a Range never changes after it is
 * built.
 */
package org.velriren.ee.commons.agent.services.dataflow;

/**
 * Immutable [start, end) span. An end of Integer.MAX_VALUE stands for the whole string.
 */
public final class Range implements Ranged, Comparable<Range> {

    public final int start;

    public final int end;

    public Range(final int start, final int end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public int getStart() {
        return start;
    }

    @Override
    public int getEnd() {
        return end;
    }

    /**
     * Signed distance between the starts, so callers can keep the closest range.
     */
    @Override
    public int compareTo(final Range o) {
        // Example: starts 3 and 7 give -4, so sorting orders ranges by start alone and ignores
        // end.
        return start - o.start;
    }

    @Override
    public String toString() {
        // Prints half-open notation, for example [2,5).
        return "[" + start + "," + end + ")";
    }

}
