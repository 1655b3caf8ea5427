/*
 * Follows request inputs through tainting and into the XSS check on output. RequestWrapperHelper
 * records headers, parameter names and query strings in the thread's TaintedObjects.
 * XSSPrintWriter hands tainted values it prints to the registered XSS analyzer. The analyzer here
 * records each value and, by throwing RemediationException, has values starting with "fix" written
 * as the exception's message. The thread's data flow and the analyzer registration are shared, so
 * both are undone after each test.
 */
package org.velriren.ee.commons.analyzers.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.velriren.ee.commons.agent.services.dataflow.SharedLocalDataFlowHolder;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.analyzers.Analyzer;
import org.velriren.ee.commons.analyzers.AnalyzerStatus;
import org.velriren.ee.commons.analyzers.Analyzers;
import org.velriren.ee.commons.analyzers.ProtectionType;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.function.Consumer;
import org.velriren.ee.commons.threat.RemediationException;
import org.velriren.ee.commons.threat.VulnerabilityType;

class RequestTaintTest {

    /** Plain XSS analyzer: records what it gets and replaces values starting with "fix". */
    static class XssConsumer implements Analyzer, Consumer<Object> {
        /**
         * Every TaintedObject passed to accept, in order, including repeats of the same object.
         */
        final List<Object> seen = new ArrayList<>();

        @Override
        public void accept(Object v) {
            seen.add(v);
            if (((TaintedObject<?>) v).getValueAsString().startsWith("fix")) {
                // The writer then prints "safe" in place of the value, as the expected output
                // shows.
                throw new RemediationException("safe");
            }
        }

        @Override
        public VulnerabilityType getId() {
            return VulnerabilityType.XSS;
        }

        @Override
        public ProtectionType canBlock() {
            return ProtectionType.PATCH;
        }

        @Override
        public boolean canDetect() {
            return true;
        }

        @Override
        public AnalyzerStatus getStatus() {
            return null;
        }

        @Override
        public void command(String cmd, Map<String, String> params) {
        }
    }

    private final XssConsumer xss = new XssConsumer();

    @AfterEach
    void clear() {
        // Removes only this analyzer instance and leaves any others registered.
        Analyzers.get().removeAll(Collections.singletonList(xss));
        ContextHolder.clearLocalDataFlow();
    }

    @Test
    void inputsAreTaintedByIdentityAndReachTheXssAnalyzer() {
        // The taint set belongs to the current thread, so a holder must be installed before
        // getTaintedObjects is called.
        ContextHolder.setThreadLocalDataFlow(new SharedLocalDataFlowHolder());
        TaintedObjects tainted = ContextHolder.getTaintedObjects();
        RequestWrapperHelper helper = new RequestWrapperHelper(tainted);

        // new String gives a distinct object; tainting is by identity, and a literal could be the
        // same object as an equal literal elsewhere.
        String header = new String("<script>");
        assertSame(header, helper.getHeader("h", header));
        assertTrue(tainted.contains(header));
        // An equal but distinct copy is not tainted.
        assertFalse(tainted.contains(new String(header)));
        // The range records the header name as its parameter name.
        assertEquals("h", tainted.get(header).getRanges().get(0).getParameterName());
        // A missing header yields null, and nothing is added for it.
        helper.getHeader("absent", null);
        assertFalse(tainted.contains(null));

        String name = "p1";
        // Collections.list drains the enumeration so every name goes through the helper.
        Collections.list(helper.getParameterNames(Arrays.asList(name)));
        assertTrue(tainted.contains(name));

        // Registers the same Analyzers instance that the XSS analyzer is added to next, so lookups
        // through the registry find it.
        ServiceRegistryFactory.get().registerService(Analyzers.class, Analyzers.get());
        Analyzers.get().addAll(Collections.singletonList(xss));
        StringWriter out = new StringWriter();
        XSSPrintWriter writer = new XSSPrintWriter(new ByteArrayPrintWriter(null), out, ContextHolder.getTaintedObjects());
        writer.print(header);
        // "x" is untainted, so it is written without reaching the analyzer.
        writer.print("x");
        String fix = helper.getQueryString(new String("fix=1"));
        writer.print(fix);
        String marked = helper.getHeader("m", new String("ok"));
        // Marking the range as secure for XSS lets "ok" be written without being passed to the
        // analyzer.
        tainted.get(marked).getRanges().get(0).getSecureMarks().add(VulnerabilityType.XSS);
        writer.print(marked);
        writer.flush();

        // print and the write it delegates to each check the value, so an object may be seen twice
        Set<Object> values = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        for (Object seen : xss.seen) {
            values.add(((TaintedObject<?>) seen).getValue());
        }
        // Counted by identity, only the header and the query string reached the analyzer.
        assertEquals(2, values.size());
        assertTrue(values.contains(header) && values.contains(fix));
        // The header is written unchanged because accept did not throw for it, then "x", then
        // "safe" for "fix=1", then "ok".
        assertEquals("<script>xsafeok", out.toString());
    }

}
