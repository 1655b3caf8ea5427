/*
 * Read view of a value and its tainted ranges, implemented by TaintedObject.
 */
package org.velriren.ee.commons.agent.services.dataflow;

import java.util.List;

/**
 * A value and the tainted ranges in it.
 */
public interface TaintedInfo<T> {

    T getValue();

    String getValueAsString();

    List<TaintedRange> getRanges();

}
