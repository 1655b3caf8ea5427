/*
 * Describes an aspect woven at a spot; getType names its kind.
 */
package org.velriren.ee.commons.agent.services.instr;

/**
 * The aspect woven at a spot.
 */
public interface AspectInfo {

    String getType();
}
