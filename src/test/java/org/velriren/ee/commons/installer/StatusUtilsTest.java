/*
 * Runs StatusUtils in a child JVM pointed at a stub licensing server. It checks that the status
 * line reports KO along with the 403 answer for the alive endpoint, while the program still exits
 * with status 0.
 */
package org.velriren.ee.commons.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.LicensingServer;

class StatusUtilsTest {

    @Test
    void mainPrintsTheLicensingServerLine() throws Exception {
        // Port 0 takes a free port; the actual port is read back to build the URL.
        HttpServer server = LicensingServer.start(0);
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Jvm run = Jvm.run("", Collections.singletonList("-Dhdiv.licensing.url=" + url), StatusUtils.class.getName());

            assertEquals(0, run.exit, run.out);
            assertTrue(run.out.contains(InstallerIO.padRight("Checking licensing server status: ", InstallerIO.PADDING) + "[KO]"), run.out);
            assertTrue(run.out.contains("403 for URL: " + url + "/alive"), run.out);
        } finally {
            server.stop(0);
        }
    }
}
