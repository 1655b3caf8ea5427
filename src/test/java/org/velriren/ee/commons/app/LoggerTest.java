package org.velriren.ee.commons.app;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.function.AutoCloseable;

class LoggerTest {

    @Test
    void traceLogIsWrittenAndReadBack(@TempDir Path dir) throws Exception {
        File trace = dir.resolve("trace.hlg").toFile();
        AutoCloseable location = ConfigProperty.LOG_FILE_LOCATION.setValueForRecover(trace.getPath());
        Logger.clearTrace();
        // a level change restarts the trace log on the configured file
        AutoCloseable level = ConfigProperty.TRACE_FILE_LEVEL.setValueForRecover(Level.WARNING);
        try {
            Logger.getLogger("shop").log(Level.INFO, "not traced");
            Logger.getLogger("shop").log(Level.WARNING, "Attack [type=XSS, url=/a]");
            String text = Logger.fileToString();
            assertTrue(text.contains(" [WARN] Attack [type=XSS, url=/a]"), text);
            assertTrue(!text.contains("not traced"), text);
            assertTrue(new String(Files.readAllBytes(trace.toPath()), "UTF-8").contains("Attack [type=XSS"));
        } finally {
            location.close();
            Logger.clearTrace();
            level.close();
        }
    }
}
