/*
 * Span whose public start and end fields can be rewritten, for code that moves bounds in place
 * instead of building a new Range.
 */
package org.velriren.ee.commons.agent.services.dataflow;

/**
 * [start, end) span whose bounds may be changed in place.
 */
public class MutableRange implements Ranged {

    public int start;

    public int end;

    public MutableRange(final int start, final int end) {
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

}
