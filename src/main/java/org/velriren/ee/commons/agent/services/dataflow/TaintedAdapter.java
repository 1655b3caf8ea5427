/*
 * Base for results that map tainted ranges into another text. ranges holds the relocated ranges
 * and sRanges the substrings they cover; both are filled by subclasses.
 */
package org.velriren.ee.commons.agent.services.dataflow;

import java.util.List;

/**
 * Tainted ranges relocated into another text, with the substrings they cover there.
 */
public abstract class TaintedAdapter {

    protected List<TaintedRange> ranges;

    protected List<String> sRanges;

    /**
     * The live list: callers remove the ranges they match.
     */
    public List<TaintedRange> getRanges() {
        return ranges;
    }

    public List<String> getSRanges() {
        return sRanges;
    }

    /**
     * Text used to log the tainted value behind outputToFind.
     */
    public abstract String formatOutput(String outputToFind);

}
