package org.velriren.ee.commons.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import stubs.ConsoleStandIn;

class ConsoleClientTest {

    private ConsoleStandIn console;

    @AfterEach
    void stop() {
        if (console != null) {
            console.stop();
        }
    }

    static Map<String, Object> finding(String type, long hash, double score) {
        Map<String, Object> v = new HashMap<String, Object>();
        v.put("type", type);
        v.put("hash", hash);
        v.put("score", score);
        v.put("url", "/shop/search");
        v.put("taintedValue", "x' or '1'='1");
        v.put("className", "com.acme.SearchDao");
        v.put("lineNumber", 42);
        v.put("dependency", "log4j-core-2.14.1.jar");
        v.put("cveNumber", "CVE-2021-44228");
        v.put("sources", Collections.singletonList(Collections.singletonMap("httpParameterName", "q")));
        return v;
    }

    @Test
    void mainPingsAndAsksForTheVulnerabilitiesOfItsApplication() throws IOException {
        console = new ConsoleStandIn(0, "/hdiv-console-services", "YOUR_CONSOLE_TOKEN", "APP-37").start();
        // main reads the console address from this system property, which is cleared in finally so
        // later tests do not inherit it.
        System.setProperty("hdiv.console.url", console.getUrl());
        try {
            ConsoleClient.main(new String[0]);
        } finally {
            System.clearProperty("hdiv.console.url");
        }
        List<String> paths = new ArrayList<String>();
        for (String request : console.received) {
            // Keeps the request line only up to the query string or the line end, so paths compare
            // without their parameters.
            paths.add(request.split("[?\n]")[0]);
        }
        // main first calls the applications endpoint, then asks for vulnerabilities and vulnerable
        // libraries, in this order.
        assertEquals(Arrays.asList("GET /hdiv-console-services/public/api/applications", "GET /hdiv-console-services/public/api/vulnerabilities",
                "GET /hdiv-console-services/public/api/vulnerableLibraries"), paths);
        // The vulnerabilities query names the application and carries a start date and the
        // UNRESOLVED state.
        assertTrue(console.received.get(1).contains("application=APP-37&startDate="), console.received.get(1));
        assertTrue(console.received.get(1).contains("&state=UNRESOLVED"), console.received.get(1));
    }

    @Test
    void findAllReadsFindingsAndFiltersThemForTheBuild() throws IOException {
        console = new ConsoleStandIn(0, "/ctx", "tok").start();
        console.addFinding("my shop", finding("SQL_INJECTION", 123, 9.0));
        console.addFinding("my shop", finding("XSS", 456, 4.0));
        console.addFinding("my shop", finding("LIBRARY_WITH_KNOWN_VULNERABILITY", 314, 10.0));

        // The address is given with a trailing slash here.
        ConsoleClient client = new ConsoleClient(console.getUrl() + "/", "tok", "my shop");
        assertTrue(client.ping());
        assertEquals(Collections.singletonList("my shop"), client.getApplications());
        // A filter with every criterion null asks for everything: SQL_INJECTION and XSS become
        // vulnerabilities, and the library finding becomes the only dependency.
        Vulnerabilities all = client.findAll(ConsoleClient.ConsoleVulnerabilityFilter.createFilter(null, null, null));
        assertEquals(2, all.getVulnerabilities().size());
        assertEquals(42, all.getVulnerabilities().get(0).getLineNumber());
        assertEquals("q", all.getVulnerabilities().get(0).getSources().get(0).getParameterName());
        assertEquals(1, all.getDependencies().size());
        assertEquals("CVE-2021-44228", all.getDependencies().get(0).getCveNumber());

        // at least severity 5, any type, hash 314 ignored
        Vulnerabilities failing = ConsoleClient.getTraceFilter(all, new VulnerabilityFilter(5, null, Collections.singletonList("314")));
        // Of the scores 9.0, 4.0 and 10.0, XSS at 4.0 is below the threshold and the library at
        // 10.0 is dropped by its hash, which leaves only hash 123.
        assertEquals(1, failing.getVulnerabilities().size());
        assertEquals(123, failing.getVulnerabilities().get(0).getHash());
        assertTrue(failing.getDependencies().isEmpty());

        // asked again, each finding comes back once
        Vulnerabilities again = client.findAll(ConsoleClient.ConsoleVulnerabilityFilter.createFilter(null, null, null));
        // Asking a second time yields the same two vulnerabilities and one dependency, not four
        // and two.
        assertEquals(2, again.getVulnerabilities().size());
        assertEquals(1, again.getDependencies().size());

        // A wrong token makes ping return false instead of throwing.
        assertFalse(new ConsoleClient(console.getUrl(), "bad", "my shop").ping());
    }

    @Test
    void aFullAsyncQueueReportsToTheCallbackInsteadOfThrowing() throws InterruptedException {
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch rejected = new CountDownLatch(1);
        // Each call blocks until release opens, so every worker stays busy and the queue fills up.
        BaseAsyncClient client = new BaseAsyncClient(new SyncHttpClient() {
            @Override
            public HttpResponse processRequest(HttpRequest request) throws IOException {
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag, and the worker still returns a 200 response.
                    Thread.currentThread().interrupt();
                }
                return new HttpResponse.HttpResponseBuilder().responseCode(200).build();
            }
        });
        AsyncHttpClient.HttpResponseCallback callback = new AsyncHttpClient.HttpResponseCallback() {
            @Override
            public void onResponse(HttpResponse response) {
            }

            @Override
            public void onError(Throwable cause) {
                rejected.countDown();
            }
        };
        // This client never uses the address, because the processRequest above ignores the request
        // it is given.
        HttpRequest request = new HttpRequest.HttpRequestBuilder().address("http://127.0.0.1:1/").build();
        // 4 workers and a queue of 100: the 105th request cannot be taken
        for (int i = 0; i < 105; i++) {
            client.processRequest(request, callback);
        }
        // One call to onError is enough; waiting up to five seconds allows the callback to run on
        // another thread.
        assertTrue(rejected.await(5, TimeUnit.SECONDS));
        // Opening the latch lets the blocked workers return so their threads can finish.
        release.countDown();
    }
}
