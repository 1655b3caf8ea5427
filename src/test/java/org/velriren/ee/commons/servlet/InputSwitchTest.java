/*
 * Checks that the devtool's input switch controls tainting of the request the agent filter hands
 * to the application. Each check starts the agent, then switches an input off through a devtool
 * control path and reads a value through a tainting request wrapper. It then confirms the value is
 * untainted, and that reloading the saved configuration does not turn the input back on. The input
 * is always re-enabled in a finally block, so the shared agent state is restored even when an
 * assertion fails. After that, the same read is confirmed tainted again.
 */
package org.velriren.ee.commons.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.velriren.ee.commons.agent.services.ConfigurationService;
import org.velriren.ee.commons.agent.services.DataFlow;
import org.velriren.ee.commons.agent.services.DevTool;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.analyzers.DetectionPolicy;
import org.velriren.ee.commons.analyzers.Inputs;
import org.velriren.ee.commons.app.Applications;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.app.Transaction;
import org.velriren.ee.commons.app.TransactionManager;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;

/**
 * Behind the licence gate, with the services the start registers: the devtool's input switch
 * reaches the request the filter hands the application, and comes back with the saved config.
 */
class InputSwitchTest {

    /**
     * Runs a devtool control path for the "inputs-app" application inside a transaction and
     * returns the devtool's text reply; try-with-resources closes the transaction even if the call
     * throws.
     */
    private static String control(String path) {
        try (Transaction t = TransactionManager.transaction(Applications.getApplication("inputs-app"))) {
            return ServiceRegistryFactory.get(DevTool.class).getDevToolInfo("/hdiv-devtool/control/" + path);
        }
    }

    private static boolean tainted(Function<HttpServletRequest, String> read) {
        // Every getter of the proxy returns a freshly constructed "v", so each read yields a
        // distinct String object rather than the shared literal; every other method returns null.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(InputSwitchTest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> m.getName().startsWith("get") ? new String("v") : null);
        TaintedObjects tainted = ServiceRegistryFactory.get(DataFlow.class).getLocalDataFlow().getTaintedObjects();
        // Wraps the proxy in the filter's tainting request, bound to the thread's tainted-object
        // set, applies the reader, and reports whether the value it returned is registered in that
        // set.
        return tainted.contains(read.apply(new ServletFilterContext.TaintingRequest(request, tainted)));
    }

    @Test
    void aParameterSwitchedOffIsNotTaintedAndStaysOffWhenTheSavedConfigIsApplied() {
        // The agent must be started first, because the devtool, data-flow and configuration
        // services are looked up from the registry.
        AgentBootstrap.start();
        try {
            assertEquals("PARAMETER disabled", control("inputs/status/PARAMETER/disable"));
            assertFalse(tainted(r -> r.getParameter("q")));
            // Forcing the application detection policy ON and re-applying the loaded config must
            // not override the devtool switch: the input stays untainted.
            Inputs.get(VulnerabilityOriginType.PARAMETER).setAppDetectionPolicy(DetectionPolicy.ON);
            ServiceRegistryFactory.get(ConfigurationService.class).loadConfig().apply();
            assertFalse(Inputs.shouldTaint(VulnerabilityOriginType.PARAMETER));
        } finally {
            // Re-enabling here restores the input for later checks in the same JVM; the reply
            // confirms the switch took effect.
            assertEquals("PARAMETER enabled", control("inputs/status/PARAMETER/enable"));
        }
        // Once the input is enabled again, the same parameter read is tainted.
        assertTrue(tainted(r -> r.getParameter("q")));
    }

    @Test
    void aHeaderReadWhileItsInputIsOffIsNotTainted() {
        // Same flow for headers: disabling HEADER makes getHeader results untainted, and
        // re-enabling in finally restores tainting.
        AgentBootstrap.start();
        try {
            assertEquals("HEADER disabled", control("inputs/status/HEADER/disable"));
            assertFalse(tainted(r -> r.getHeader("X-Q")));
        } finally {
            assertEquals("HEADER enabled", control("inputs/status/HEADER/enable"));
        }
        assertTrue(tainted(r -> r.getHeader("X-Q")));
    }
}
