package org.velriren.ee.commons.agent.services.instr;

/**
 * Handed out by the tracker to number new spots; the engine reads it.
 */
public final class SpotIdSequence {
}
