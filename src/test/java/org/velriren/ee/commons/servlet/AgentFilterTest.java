package org.velriren.ee.commons.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.velriren.ee.commons.agent.services.DataFlow;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.analyzers.AnalyzerStatus;
import org.velriren.ee.commons.analyzers.Analyzers;
import org.velriren.ee.commons.analyzers.HttpAnalyzer;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.analyzers.ResponseContent;
import org.velriren.ee.commons.app.Applications;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.app.model.AttackLog;
import org.velriren.ee.commons.threat.VulnerabilityType;

import stubs.ConsoleStandIn;

/**
 * The README start, run as a user runs it: the Jetty example in its own JVM, driven over HTTP and
 * standard input. No licence key exists, so /shop only passes requests on; /gate hands the same
 * filter context past the licence gate, as a licensed agent would run it.
 */
class AgentFilterTest {

    /**
     * The child JVM running main; every test shares it, and stop ends it.
     */
    static Process program;
    /**
     * A StringBuffer, because the reader thread appends while tests read; it keeps growing for the
     * whole run and is never cleared.
     */
    static final StringBuffer output = new StringBuffer();
    /**
     * Passed to the child as hdiv.config.dir; the tests look for the log and profile files under
     * its srv1 subfolder, named after the server name.
     */
    static File configDir;
    /**
     * Read from the line main prints, since the server binds a free port.
     */
    static int port;
    static ConsoleStandIn console;

    /**
     * The program the tests start: the README example, plus a context whose filter hands the same
     * filter context past the licence gate, with one analyzer handed in through Analyzers.addAll.
     */
    public static void main(String[] args) throws Exception {
        // The analyzer is registered before the server starts, so PastGate finds it through
        // Analyzers.get().
        Analyzers.get().addAll(Collections.singletonList(analyzer()));
        Server server = JettyExample.server(0);
        ServletContextHandler gate = new ServletContextHandler();
        gate.setContextPath("/gate");
        gate.addFilter(PastGate.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        gate.addServlet(TaintServlet.class, "/*");
        // The example's single context and the gate context are served side by side; the cast
        // relies on JettyExample.server having set a ServletContextHandler as its handler.
        server.setHandler(new ContextHandlerCollection((ServletContextHandler) server.getHandler(), gate));
        server.start();
        // start waits for this exact line to learn the port.
        System.out.println("Example app: http://127.0.0.1:" + JettyExample.port(server) + "/shop/");
        // Blocks until the server stops, so the child ends only when stop destroys it.
        server.join();
    }

    @BeforeAll
    static void start() throws Exception {
        configDir = Files.createTempDirectory("agent").toFile();
        // The token "tok" is the same one passed to the child as hdiv.console.token.
        console = new ConsoleStandIn(0, "/hdiv-console-services", "tok").start();
        // Output and errors are merged into one stream, which the reader thread drains.
        program = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
                "-Dhdiv.config.dir=" + configDir, "-Dhdiv.console.url=" + console.getUrl(), "-Dhdiv.server.name=srv1", "-Dhdiv.console.token=tok",
                "-Dhdiv.security.threats.task.time.period=1", AgentFilterTest.class.getName()).redirectErrorStream(true).start();
        // Copies each byte as one char, which keeps ASCII output intact; draining the pipe also
        // keeps the child from blocking on a full buffer.
        Thread reader = new Thread(() -> {
            try (InputStream in = program.getInputStream()) {
                for (int c; (c = in.read()) != -1;) {
                    output.append((char) c);
                }
            } catch (IOException e) {
                output.append(e);
            }
        });
        // A daemon thread, so a child that never closes its output cannot keep the test JVM
        // running.
        reader.setDaemon(true);
        reader.start();
        // Fails after 30 seconds if the server never reports its port.
        port = Integer.parseInt(waitFor("Example app: http://127.0.0.1:(\\d+)/shop/").group(1));
    }

    @AfterAll
    static void stop() {
        program.destroy();
        console.stop();
    }

    @Test
    void job1StartsUnlicensedAndPassesRequestsToTheApp() throws Exception {
        // The licence message is printed at startup, before any request arrives.
        assertTrue(output.toString().contains("Your license has expired"), output.toString());
        assertEquals("<html><body>Hello a</body></html>", get("/shop/?name=a", 200));
        assertEquals("<html><body>Hello world</body></html>", get("/shop/page", 200));
    }

    @Test
    void job2ServesTheAttackAndCaptchaPages() throws Exception {
        // The devtool pages are answered even without a licence, and the captcha page embeds its
        // image as a base64 PNG.
        assertTrue(get("/shop/hdiv-devtool/attack", 200).contains("Attack Blocked"));
        assertTrue(get("/shop/hdiv-devtool/attack-captcha", 200).contains("data:image/png;base64,"));
    }

    @Test
    void job10TypedCommandsRunOnTheConsole() throws Exception {
        // The commands run in order, and the last one, profile without arguments, prints an error
        // that marks the end of the batch.
        program.getOutputStream().write("help\nprofile dump\nprofile expand a.B\nprofile clear\nprofile export\nprofile\n".getBytes());
        program.getOutputStream().flush();
        waitFor("Wrong number of arguments for profile");
        String out = output.toString();
        assertTrue(out.contains("profile   dump - dumps profile info"), out);
        // dump writes profile_bootstrap.html under the srv1 folder of the config directory.
        assertTrue(out.contains("Profile dumped") && new File(configDir, "srv1/profile_bootstrap.html").isFile(), out);
        assertTrue(out.contains("Expanded class a.B total 1") && out.contains("Profile cleared"), out);
        // Exporting after clear shows no calls and no data.
        assertTrue(out.contains("\"callCount\":0,") && out.contains("\"data\":[]"), out);
    }

    @Test
    void job12TheTraceLogIsWritten() throws Exception {
        String log = new String(Files.readAllBytes(new File(configDir, "srv1/hdivAgentLog.hlg").toPath()), "UTF-8");
        // The /shop filter writes this line to the trace log when it starts.
        assertTrue(log.contains("AgentFilter [INFO] Agent filter started for /shop"), log);
    }

    @Test
    void job3AnalyzersBlockOrRewriteTheResponse() throws Exception {
        HttpURLConnection c = open("/gate/block");
        // The analyzer throws a blocking exception for /block, and the filter redirects to the
        // attack page; open turns off redirect following so the 302 stays visible.
        assertEquals(302, c.getResponseCode());
        assertEquals("/gate/hdiv-devtool/attack", new URL(c.getHeaderField("Location")).getPath());
        // TaintServlet prints tainted=true, and the analyzer appends its marker when the response
        // ends.
        assertEquals("tainted=true<!--analyzed-->", get("/gate/rewrite?q=v", 200));
        // The same path under /shop is not blocked and reaches the example servlet.
        assertEquals("<html><body>Hello world</body></html>", get("/shop/block", 200));
    }

    static HttpAnalyzer analyzer() {
        // A dynamic proxy answers each HttpAnalyzer method by its name; methods not listed return
        // true for a boolean and null otherwise.
        return (HttpAnalyzer) Proxy.newProxyInstance(AgentFilterTest.class.getClassLoader(), new Class<?>[] { HttpAnalyzer.class }, (p, m, a) -> {
            switch (m.getName()) {
            case "onRequestStart":
                // A URI ending in /attacked records an XSS AttackLog in the current application's
                // info pipeline, which job11 later finds at the console.
                if (((HttpRequest) a[0]).getUri().endsWith("/attacked")) {
                    ContextHolder.getApplication().getInfoPipeline().addInfo(new AttackLog(new Date(), "XSS", "/gate/attacked", "q", "<script>", "<script>",
                            "127.0.0.1", "127.0.0.1", null, "test", null));
                }
                if (((HttpRequest) a[0]).getUri().endsWith("/block")) {
                    // The exception is thrown as unchecked, so the proxy passes it to the filter
                    // unwrapped.
                    throw (RuntimeException) ContextHolder.blockingException("test", null);
                }
                return null;
            case "onResponseEnd":
                // The request comes from ContextHolder here; the third argument is the response
                // content being built, and the marker is appended to it.
                if (ContextHolder.getHttpRequest().getUri().endsWith("/rewrite")) {
                    ((ResponseContent) a[2]).get().append("<!--analyzed-->");
                }
                return null;
            case "getId":
                return VulnerabilityType.SSRF;
            case "getStatus":
                // The status proxy answers true to every boolean query.
                return Proxy.newProxyInstance(AgentFilterTest.class.getClassLoader(), new Class<?>[] { AnalyzerStatus.class },
                        (s, sm, sa) -> sm.getReturnType() == boolean.class ? true : null);
            case "getResponseProcessorType":
                return HttpAnalyzer.ResponseProcessorType.CONTENT;
            default:
                return m.getReturnType() == boolean.class ? true : null;
            }
        });
    }

    @Test
    void job4RequestInputsAreTaintedThroughTheRegisteredDataFlow() throws Exception {
        assertEquals("tainted=true", get("/gate/page?q=v", 200));
    }

    @Test
    void job11TheAttackAnAnalyzerRecordsReachesTheConsole() throws Exception {
        get("/gate/attacked", 200);
        // Polls up to 100 times with 50 ms pauses, about 5 seconds, for attacks under the app name
        // "gate".
        for (int i = 0; i < 100 && !console.attacks.containsKey("gate"); i++) {
            Thread.sleep(50);
        }
        List<Map<String, Object>> attacks = console.attacks.get("gate");
        // If this fails, the message lists everything the console received.
        assertEquals(1, attacks.size(), String.valueOf(console.received));
        assertEquals("/gate/attacked", attacks.get(0).get("url"));
    }

    static Matcher waitFor(String regex) throws InterruptedException {
        Pattern pattern = Pattern.compile(regex);
        // Each pass scans all output from the start, so a line printed before the call still
        // matches; it gives up after 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            Matcher m = pattern.matcher(output);
            if (m.find()) {
                return m;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + regex + " in " + output);
    }

    static String get(String path, int status) throws IOException {
        HttpURLConnection c = open(path);
        // The status is checked first, because HttpURLConnection throws from getInputStream for
        // error codes; only success bodies are read here.
        assertEquals(status, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0;) {
                body.write(b, 0, n);
            }
            // The body is decoded as UTF-8.
            return body.toString("UTF-8");
        }
    }

    static HttpURLConnection open(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // Redirects are not followed, so a test can see the 302 and its Location header.
        c.setInstanceFollowRedirects(false);
        return c;
    }

    /**
     * The agent filter's pipeline, entered past the licence gate: the analyzers run.
     */
    public static class PastGate extends AgentFilter.Pipeline implements Filter {

        @Override
        public void init(FilterConfig config) {
            // Starts the pipeline for the "/gate" context path.
            start(config.getServletContext().getContextPath());
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) {
            ServletFilterContext context = new ServletFilterContext((HttpServletRequest) request, (HttpServletResponse) response, chain) {
                {
                    // The instance initializer binds the context to the application named "gate",
                    // the key under which job11 expects attacks at the console.
                    setApp(Applications.getApplication("gate"));
                }
            };
            // Analyzers are attached and the context is started before the pipeline handles the
            // request.
            context.analyzers(Analyzers.get()).start();
            doFilter(context);
        }

        @Override
        public void destroy() {
            super.destroy();
        }
    }

    /**
     * Answers whether the parameter q it read is tainted, by identity, in the registered data flow.
     */
    public static class TaintServlet extends HttpServlet {

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String q = req.getParameter("q");
            TaintedObjects tainted = ServiceRegistryFactory.get(DataFlow.class).getLocalDataFlow().getTaintedObjects();
            // new String(q) is equal to q but is a distinct object.
            resp.getWriter().print("tainted=" + (tainted.contains(q) && !tainted.contains(new String(q))));
        }
    }
}
