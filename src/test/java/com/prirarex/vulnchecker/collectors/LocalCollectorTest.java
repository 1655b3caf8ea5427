/*
 * Checks LocalCollector against the sample agent log placed under target/agent in a temporary
 * workspace, as a plain file and gzipped. Both readable forms must give the same result, filtered
 * to the configured application and build window and deduplicated. The plain log stays when
 * deleteFiles is unset, and the gzipped one is gone after a run with it set. A file named .gz that
 * is not gzip must give Collector.ERROR rather than throw.
 */
package com.prirarex.vulnchecker.collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarex.vulnchecker.beans.VulnerabilityCheckConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.velriren.ee.commons.client.Dependency;
import org.velriren.ee.commons.client.Vulnerabilities;
import org.velriren.ee.commons.client.Vulnerability;

class LocalCollectorTest {

    @TempDir
    File workspace;

    /**
     * Output goes to a buffer that is never read; the tests check only the returned result.
     */
    private final PrintStream out = new PrintStream(new ByteArrayOutputStream());

    private static byte[] sample() throws Exception {
        return Files.readAllBytes(Paths.get(LocalCollectorTest.class.getResource("/hdivAgentLog.hlg").toURI()));
    }

    /**
     * mkdirs creates the nested path on first use; later calls return the same directory.
     */
    private File agentDir() {
        File dir = new File(workspace, "target/agent");
        dir.mkdirs();
        return dir;
    }

    /** shop, May 2024 */
    private static VulnerabilityCheckConfiguration config() throws Exception {
        // The window spans the whole first and last day, and both dates are parsed in the JVM's
        // default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        VulnerabilityCheckConfiguration config = new VulnerabilityCheckConfiguration();
        config.setApplicationNames(new String[] { "shop" });
        config.setBuildInit(format.parse("2024-05-01 00:00:00"));
        config.setBuildEnd(format.parse("2024-05-31 23:59:59"));
        return config;
    }

    /**
     * Other apps and dates outside the build go, and of two vulnerabilities with one type and hash
     * the first stays.
     */
    private static void assertShopInMay(Vulnerabilities v) {
        // Each vulnerability is reduced to its type, hash and tainted value, so a single list
        // comparison checks both content and order.
        List<String> vulnerabilities = new ArrayList<>();
        for (Vulnerability vulnerability : v.getVulnerabilities()) {
            vulnerabilities.add(vulnerability.getType() + " " + vulnerability.getHash() + " " + vulnerability.getTaintedValue());
        }
        // Exactly these two, in this order: entries from other applications, from outside the
        // window and repeats by type and hash must all be gone.
        assertEquals(Arrays.asList("SQL_INJECTION 123456789 x' or '1'='1", "XSS 555 <b>hithere</b>"), vulnerabilities);
        List<String> attacks = new ArrayList<>();
        for (Vulnerabilities.Attack attack : v.getAttacks()) {
            attacks.add(attack.getAppName() + " " + attack.getType());
        }
        assertEquals(Arrays.asList("shop XSS", "shop CMD_INJECTION"), attacks);
        List<Long> dependencies = new ArrayList<>();
        for (Dependency dependency : v.getDependencies()) {
            dependencies.add(dependency.getHash());
        }
        // Dependencies are compared by hash alone, in order.
        assertEquals(Arrays.asList(3141592653L, 161803L), dependencies);
    }

    @Test
    void findsFiltersAndDeduplicatesThePlainLog() throws Exception {
        File log = new File(agentDir(), "hdivAgentLog.hlg");
        // The sample bytes are written unchanged as the plain log.
        Files.write(log.toPath(), sample());

        assertShopInMay(new LocalCollector(config(), workspace).findAll(out));
        // Without deleteFiles, the plain log must be left in place.
        assertTrue(log.exists());
    }

    @Test
    void readsAndDeletesTheGzippedLog() throws Exception {
        File gz = new File(agentDir(), "hdivAgentLog.hlg.gz");
        // Closing the gzip stream writes its trailer, which has to happen before the collector
        // reads the file.
        try (OutputStream os = new GZIPOutputStream(new FileOutputStream(gz))) {
            os.write(sample());
        }
        VulnerabilityCheckConfiguration config = config();
        config.setDeleteFiles(true);

        assertShopInMay(new LocalCollector(config, workspace).findAll(out));
        // The deleteFiles flag set above makes the collector remove the gzipped log after reading
        // it.
        assertFalse(gz.exists());
    }

    @Test
    void aBrokenGzipGivesTheErrorResult() throws Exception {
        File gz = new File(agentDir(), "hdivAgentLog.hlg.gz");
        // Raw, uncompressed bytes under a .gz name, so reading it as gzip fails.
        Files.write(gz.toPath(), sample());

        // assertSame checks that the shared ERROR instance itself is returned.
        assertSame(Collector.ERROR, new LocalCollector(config(), workspace).findAll(out));
    }
}
