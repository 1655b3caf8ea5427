package com.prirarex.vulnchecker.collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.velriren.ee.commons.app.HdivLogReader;
import org.velriren.ee.commons.client.ConsoleClient;
import org.velriren.ee.commons.client.ConsoleConnectionManager;
import org.velriren.ee.commons.client.HttpRequest;
import org.velriren.ee.commons.client.Vulnerabilities;

import com.prirarex.vulnchecker.beans.ConsoleConnectionDetails;
import com.prirarex.vulnchecker.beans.VulnerabilityCheckConfiguration;

import stubs.ConsoleStandIn;

class ConsoleCollectorTest {

    /**
     * Only the type and hash vary between findings; every finding shares the same score, url,
     * line, dependency and CVE number, so the dependency check below can match on that CVE.
     */
    private static Map<String, Object> finding(String type, long hash) {
        Map<String, Object> v = new HashMap<String, Object>();
        v.put("type", type);
        v.put("hash", hash);
        v.put("score", 9.0);
        v.put("url", "/x");
        v.put("lineNumber", 7);
        v.put("dependency", "lib.jar");
        v.put("cveNumber", "CVE-2021-44228");
        return v;
    }

    @Test
    void findingsOfEachConfiguredApplicationAreMergedAndAnUnknownApplicationIsRefused() throws Exception {
        ConsoleStandIn console = new ConsoleStandIn(0, "/console", "tok").start();
        try {
            // Of the four findings, the collector should return three: shop's SQL_INJECTION and
            // blog's XSS as vulnerabilities, and shop's library finding as the single dependency.
            console.addFinding("shop", finding("SQL_INJECTION", 1));
            console.addFinding("shop", finding("LIBRARY_WITH_KNOWN_VULNERABILITY", 2));
            console.addFinding("blog", finding("XSS", 3));
            // "other" is never configured, so its XSS must not raise the vulnerability count above
            // 2.
            console.addFinding("other", finding("XSS", 4));
            // the agent's log records shop's library too: the console keeps it, it is no finding
            String library = Files.readAllLines(Paths.get(getClass().getResource("/hdivAgentLog.hlg").toURI())).get(5);
            new ConsoleClient(console.getUrl(), "tok", "shop").sendAll(new HdivLogReader().parse(new BufferedReader(new StringReader(library))));
            // a client built without a server name leaves the shared token as it was given
            assertEquals(Collections.singletonList("tok"), ConsoleConnectionManager.request().build().getHeaders().get(HttpRequest.SECURITY_TOKEN_HEADER));
            for (int i = 0; i < 100 && !console.reportedLibraries.containsKey("shop"); i++) {
                Thread.sleep(50);
            }
            assertTrue(console.reportedLibraries.containsKey("shop"), String.valueOf(console.received));
            ConsoleConnectionDetails details = new ConsoleConnectionDetails(console.getUrl(), "tok");

            VulnerabilityCheckConfiguration config = new VulnerabilityCheckConfiguration();
            config.setApplicationNames(new String[] { "shop", "blog" });
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Autoflush makes the printed output visible in out as soon as it is written.
            Vulnerabilities found = new ConsoleCollector(config, details).findAll(new PrintStream(out, true));
            assertEquals(2, found.getVulnerabilities().size());
            // The results come back in the order of the configured names, not in the order the
            // findings were added.
            assertEquals("shop", found.getVulnerabilities().get(0).getAppName());
            assertEquals("blog", found.getVulnerabilities().get(1).getAppName());
            assertEquals(1, found.getDependencies().size());
            assertEquals("CVE-2021-44228", found.getDependencies().get(0).getCveNumber());
            assertTrue(out.toString().contains("[shop, blog]"));

            config.setApplicationNames(new String[] { "shop", "unknown" });
            // The unknown name is rejected when the collector is constructed, before findAll is
            // ever called.
            RuntimeException e = assertThrows(RuntimeException.class, () -> new ConsoleCollector(config, details));
            assertEquals("Application unknown is not registered in the console.", e.getMessage());
        } finally {
            console.stop();
        }
    }
}
