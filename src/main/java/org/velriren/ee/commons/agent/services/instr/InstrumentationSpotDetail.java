package org.velriren.ee.commons.agent.services.instr;

/**
 * Older form of a spot's description, still accepted by the tracker.
 */
@Deprecated
public interface InstrumentationSpotDetail {
}
