/*
 * Contract for inspecting a command of type T against TaintedObjects and returning a list of
 * TaintedObject results.
 */
package org.velriren.ee.commons.analyzers;

import java.util.List;

import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;

public interface CommandAnalyzer<T> {
	
	List<TaintedObject<?>> analyze(T command, TaintedObjects to);

}
