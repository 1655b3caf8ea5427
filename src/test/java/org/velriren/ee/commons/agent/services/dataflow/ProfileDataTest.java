/*
 * Covers ProfileData, whose records live in the static DATA map. It checks matching of aspect
 * classes by name, access counting through DebuggingLocalDataFlowHolder, and the JSON written by
 * the "profile export" console command. DATA is shared static state, so each test clears it before
 * and after use.
 */
package org.velriren.ee.commons.agent.services.dataflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.servlet.AgentBootstrap;

import com.prirarex.cmd.server.CommandConsole;

class ProfileDataTest {

    /** The start registers the console that ProfileData adds its "profile" commands to. */
    @BeforeAll
    static void start() {
        AgentBootstrap.start();
    }

    @Test
    void debuggingHolderCountsAccessesAndAspectsMatchTheAgentPackage() {
        // Only classes under ASPECT_BASE plus ".asm.aspects" count as aspects; a class placed
        // directly in ".asm" does not.
        assertTrue(ProfileData.matchAspect(new StackTraceElement(ProfileData.ASPECT_BASE + ".asm.aspects.sink.SqlAspect", "m", null, 1)));
        assertFalse(ProfileData.matchAspect(new StackTraceElement(ProfileData.ASPECT_BASE + ".asm.SqlAspect", "m", null, 1)));

        ProfileData.clear();
        // The debugging holder wraps a shared holder, and each getter call on it is counted.
        LocalDataFlowHolder holder = new DebuggingLocalDataFlowHolder(new SharedLocalDataFlowHolder());
        holder.getTaintedObjects();
        holder.getLocalDataFlow();
        long total = 0;
        for (ProfileData data : ProfileData.DATA.values()) {
            total += data.getCount();
        }
        // Summing over all entries keeps the check independent of which key each access is stored
        // under; two getter calls give 2.
        assertEquals(2, total);
        ProfileData.clear();
    }

    @Test
    void exportListsAnEntryThatHasNoStack() throws Exception {
        ProfileData.clear();
        // The entry has no stack tree, so the export must write stackTree as null rather than
        // fail.
        ProfileData.DATA.put("entry", new ProfileData("com.shop.Find.run()", "com.shop.Find.run(Find.java:3)", "java.lang.String.trim()"));
        try {
            // The command is looked up by name on the CommandConsole registered by
            // AgentBootstrap.start.
            String json = ServiceRegistryFactory.get(CommandConsole.class).getCommands().get("profile").execute(null, new String[] { "export" });
            assertTrue(json.contains("\"executedClassMethod\":\"java.lang.String.trim()\",\"stackTree\":null}"), json);
        } finally {
            ProfileData.clear();
        }
    }

}
