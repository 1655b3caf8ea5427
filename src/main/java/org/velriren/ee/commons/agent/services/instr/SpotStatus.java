/*
 * Execution states of a spot, read through SpotInfo.getStatus.
 */
package org.velriren.ee.commons.agent.services.instr;

/**
 * Result recorded for a spot's execution.
 */
public enum SpotStatus {
    NOT_EXECUTED,
    EXECUTED,
    ERROR
}
