package org.velriren.ee.commons.agent.services.dataflow;

import org.velriren.ee.commons.app.services.DataflowProxy;

/**
 * Data flow state of one thread (one request).
 */
public interface LocalDataFlow extends DataflowProxy {

}
