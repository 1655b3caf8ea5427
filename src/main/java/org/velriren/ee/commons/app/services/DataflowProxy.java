package org.velriren.ee.commons.app.services;

/**
 * The current thread's data flow as handed out by ContextHolder.getDataFlowProxy().
 */
public interface DataflowProxy {
}
