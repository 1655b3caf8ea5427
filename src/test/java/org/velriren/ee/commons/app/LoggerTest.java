/*
 * Tests trace logging, whose file and level come from ConfigProperty values. Each
 * setValueForRecover returns an AutoCloseable that puts the earlier value back, so the finally
 * blocks undo each change. Logger.clearTrace is called around every change of location. The first
 * test checks level filtering, the text format and the file on disk. It then checks that an attack
 * logged through an application can be read back by HdivLogReader. The second test points the
 * trace at a folder and checks that the logger still takes INFO messages.
 */
package org.velriren.ee.commons.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.velriren.ee.commons.app.model.AttackLog;
import org.velriren.ee.commons.client.Vulnerabilities;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.function.AutoCloseable;

class LoggerTest {

    @Test
    void traceLogIsWrittenAndReadBack(@TempDir Path dir) throws Exception {
        File trace = dir.resolve("trace.hlg").toFile();
        AutoCloseable location = ConfigProperty.LOG_FILE_LOCATION.setValueForRecover(trace.getPath());
        // Clears the trace before the level is set, so the next step opens the trace at the new
        // location.
        Logger.clearTrace();
        // a level change restarts the trace log on the configured file
        AutoCloseable level = ConfigProperty.TRACE_FILE_LEVEL.setValueForRecover(Level.INFO);
        try {
            // FINE is below the INFO file level, so this message must be missing from the trace.
            Logger.getLogger("shop").log(Level.FINE, "not traced");
            Logger.getLogger("shop").log(Level.WARNING, "low memory");
            String text = Logger.fileToString();
            // A WARNING message appears as "[WARN]" after the logger name.
            assertTrue(text.contains("shop [WARN] low memory"), text);
            assertTrue(!text.contains("not traced"), text);
            assertTrue(new String(Files.readAllBytes(trace.toPath()), "UTF-8").contains("low memory"));

            // what the agent records through slf4j lands in the trace, where the log reader finds it
            AttackLog attack = new AttackLog(new Date(), "SQL_INJECTION", "/shop/p", "id", "1 or 1=1", "1 or 1=1", "10.0.0.1", "10.0.0.2",
                    null, "sqli-rule", 5L);
            attack.setActionTaken(AttackLog.ActionTaken.BLOCK);
            Applications.getApplication("shop").logVulnerabilityInfo("SQL_INJECTION", attack);
            Vulnerabilities read = new HdivLogReader().parse(trace);
            // Exactly one attack must be parsed; the trace text is given as the failure message.
            assertEquals(1, read.getAttacks().size(), text);
            assertEquals("shop", read.getAttacks().get(0).getAppName());
            assertEquals("/shop/p", read.getAttacks().get(0).getUrl());
        } finally {
            // Restores the location and clears the trace before restoring the level, so that last
            // level change reopens the trace on the earlier file.
            location.close();
            Logger.clearTrace();
            level.close();
        }
    }

    @Test
    void whenTheTraceFileCannotBeOpenedTheConsoleLogsAtTheFileLevel(@TempDir Path dir) throws Exception {
        AutoCloseable location = ConfigProperty.LOG_FILE_LOCATION.setValueForRecover(dir.resolve("trace.hlg").toString());
        Logger.clearTrace();
        // Setting SEVERE first makes the later FINE a real level change.
        AutoCloseable severe = ConfigProperty.TRACE_FILE_LEVEL.setValueForRecover(Level.SEVERE);
        location.close();
        // the folder itself cannot be opened as the trace file
        location = ConfigProperty.LOG_FILE_LOCATION.setValueForRecover(dir.toString());
        Logger.clearTrace();
        AutoCloseable fine = ConfigProperty.TRACE_FILE_LEVEL.setValueForRecover(Level.FINE);
        try {
            // INFO is above FINE, so it is loggable even though the trace file could not be
            // opened.
            assertTrue(Logger.getLogger("shop").isLoggable(Level.INFO));
        } finally {
            // the levels go back while the file still cannot be opened, so the next level change
            // opens the trace file again
            fine.close();
            severe.close();
            location.close();
            Logger.clearTrace();
        }
    }
}
