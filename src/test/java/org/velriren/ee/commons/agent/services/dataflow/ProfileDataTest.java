package org.velriren.ee.commons.agent.services.dataflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ProfileDataTest {

    @Test
    void debuggingHolderCountsAccessesAndAspectsMatchTheAgentPackage() {
        assertTrue(ProfileData.matchAspect(new StackTraceElement(ProfileData.ASPECT_BASE + ".asm.aspects.sink.SqlAspect", "m", null, 1)));
        assertFalse(ProfileData.matchAspect(new StackTraceElement(ProfileData.ASPECT_BASE + ".asm.SqlAspect", "m", null, 1)));

        ProfileData.clear();
        LocalDataFlowHolder holder = new DebuggingLocalDataFlowHolder(new SharedLocalDataFlowHolder());
        holder.getTaintedObjects();
        holder.getLocalDataFlow();
        long total = 0;
        for (ProfileData data : ProfileData.DATA.values()) {
            total += data.getCount();
        }
        assertEquals(2, total);
        ProfileData.clear();
    }

}
