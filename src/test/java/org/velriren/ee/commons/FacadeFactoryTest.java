/*
 * Runs the facades against a local console that records each request line and serves
 * per-application configs. The sequence is: subscribe the server, initialise the facades,
 * subscribe the application, report threats and metrics, then read remote configuration. Each step
 * is checked by the request it sends to the console. A request may reach the console after the
 * call that caused it has returned, so received polls the recorded list instead of looking once.
 */
package org.velriren.ee.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.ApplicationFacade;
import org.velriren.ee.commons.app.Applications;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.app.model.AttackLog;
import org.velriren.ee.commons.app.services.HdivConfigFacade;
import org.velriren.ee.commons.app.services.MetricsFacade;
import org.velriren.ee.commons.app.services.SecurityThreatsFacade;
import org.velriren.ee.commons.client.ConsoleClient;
import org.velriren.ee.commons.metrics.MetricsManager;
import org.velriren.ee.commons.server.DefaultServerFacade;
import org.velriren.ee.commons.threat.SourceCodeVulnerability;
import org.velriren.ee.commons.threat.VulnerabilityType;

import stubs.ConsoleStandIn;

class FacadeFactoryTest {

    /**
     * Polls up to 40 times with 50 ms pauses, about two seconds in all, for a recorded request
     * starting with start. The list is read under its own lock because the server side appends to
     * it. It returns false only once time runs out, so a negative check always waits the full
     * period.
     */
    private static boolean received(ConsoleStandIn console, String start) throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            synchronized (console.received) {
                for (String request : console.received) {
                    if (request.startsWith(start)) {
                        return true;
                    }
                }
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    void theFacadesReportToTheConsoleAndTheRemoteConfigIsCached() throws Exception {
        ConsoleStandIn console = new ConsoleStandIn(0, "/console", "tok").start();
        try {
            // The address is read from the started console, so nothing depends on a fixed port.
            String url = console.getUrl();
            DefaultServerFacade server = new DefaultServerFacade(url, "srv", "uuid-1", "tok");
            // The subscription answer is the token, the server name and the UUID joined by colons.
            assertEquals("tok:srv:uuid-1", server.subscribe());
            assertTrue(received(console, "POST /console/api/server/srv?serveruuid=uuid-1"));

            // Facade initialisation comes after the server subscription and before any facade is
            // fetched from ServiceRegistryFactory.
            FacadeFactory.initFacades(url, false);
            Application app = Applications.getApplication("facade-shop");

            ServiceRegistryFactory.get(ApplicationFacade.class).subscribe(app);
            assertTrue(received(console, "POST /console/api/application"));

            // the licence is refused: the attack is reported, the vulnerability found by detection is not
            SecurityThreatsFacade threats = ServiceRegistryFactory.get(SecurityThreatsFacade.class);
            threats.subscribe(app).addInfo(new SourceCodeVulnerability(VulnerabilityType.SQL_INJECTION, "/shop/search", "x' or '1'='1",
                    "com.acme.SearchDao", 42, 9.0, 777L, Collections.emptyList(), null));
            threats.subscribe(app).addInfo(new AttackLog(new Date(), "XSS", "/shop/comment", "comment", "<script>", "<script>", "10.0.0.1",
                    "10.0.0.2", null, "xss-rule", null));
            threats.report();
            assertTrue(received(console, "POST /console/api/threats"));
            // Takes the newest recorded request, expected to be the threats post awaited just
            // above.
            String posted = console.received.get(console.received.size() - 1);
            assertTrue(posted.contains("/shop/comment"), posted);
            // The SQL injection, found by detection, is left out of the post while the XSS attack
            // is sent; the console also returns no vulnerabilities for the application.
            assertFalse(posted.contains("/shop/search"), posted);
            assertTrue(new ConsoleClient(url, "tok", "facade-shop").findAll().getVulnerabilities().isEmpty());

            MetricsFacade metrics = ServiceRegistryFactory.get(MetricsFacade.class);
            metrics.subscribe("facade-shop", new MetricsManager());
            metrics.report();
            assertTrue(received(console, "POST /console/api/metrics"));
            // every subscription of the application goes, however many there are
            metrics.subscribe("facade-shop", new MetricsManager());
            // Unsubscribing by application drops both MetricsManager subscriptions made under its
            // name. Clearing the record afterwards means any later metrics post could only come
            // from a leftover subscription.
            metrics.unsubscribe(app);
            console.received.clear();
            metrics.report();
            // Here received runs its full two seconds before returning false.
            assertFalse(received(console, "POST /console/api/metrics"));

            // The console answers config reads for "facade-shop" with this JSON.
            console.configs.put("facade-shop", "{\"xss.advanced\":\"true\"}");
            HdivConfigFacade config = ServiceRegistryFactory.get(HdivConfigFacade.class);
            Map<String, Object> remote = config.read("facade-shop", null);
            assertEquals("true", remote.get("xss.advanced"));
            // Stopped here so the next read cannot reach the console; the stop in finally also
            // runs when an earlier assertion fails, so stop is called twice on success.
            console.stop();
            // the console is gone: the cached copy answers
            assertEquals("true", config.read("facade-shop", null).get("xss.advanced"));
        } finally {
            console.stop();
        }
    }
}
