/*
 * Read-only view of a span, implemented by Range, MutableRange and TaintedRange.
 */
package org.velriren.ee.commons.agent.services.dataflow;

/**
 * A [start, end) span of positions in a text.
 */
public interface Ranged {

    int getStart();

    int getEnd();

}
