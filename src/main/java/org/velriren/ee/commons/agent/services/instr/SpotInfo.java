/*
 * Run count and status of one instrumented spot.
 */
package org.velriren.ee.commons.agent.services.instr;

/**
 * Usage of a spot: how many times it ran and with what result.
 */
public interface SpotInfo {

    long getUsages();

    SpotStatus getStatus();
}
