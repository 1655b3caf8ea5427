package org.velriren.ee.commons.agent.services.dataflow;

/**
 * Marks a tainted source as already made safe for one kind of use.
 */
public interface SecureMark {

}
