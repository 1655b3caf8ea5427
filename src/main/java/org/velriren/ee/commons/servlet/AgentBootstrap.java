/*
 * Starts the agent once per JVM. start registers the core services in the shared registry, wires
 * one data-flow holder into both the DataFlow service and ContextHolder, and loads and applies the
 * configuration. Only when a console is configured does it subscribe this server and schedule
 * periodic reports. It activates the command console last. Services must be registered before
 * configuration and logging start up, and the subscription must happen before the facades are
 * created. All reports share one scheduler thread, and each report is wrapped so a failure is only
 * logged.
 */
package org.velriren.ee.commons.servlet;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.velriren.ee.commons.FacadeFactory;
import org.velriren.ee.commons.agent.services.ConfigurationService;
import org.velriren.ee.commons.agent.services.DataFlow;
import org.velriren.ee.commons.agent.services.DevTool;
import org.velriren.ee.commons.agent.services.FileConfigurationService;
import org.velriren.ee.commons.agent.services.SensitiveDataService;
import org.velriren.ee.commons.agent.services.ServerUUIDHandler;
import org.velriren.ee.commons.agent.services.dataflow.LocalDataFlow;
import org.velriren.ee.commons.agent.services.dataflow.LocalDataFlowHolder;
import org.velriren.ee.commons.agent.services.dataflow.ProfileData;
import org.velriren.ee.commons.agent.services.dataflow.SharedLocalDataFlowHolder;
import org.velriren.ee.commons.agent.services.sensitive.InMemorySensitiveDataService;
import org.velriren.ee.commons.analyzers.Analyzers;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.Logger;
import org.velriren.ee.commons.app.ServiceRegistry;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.app.services.MetricsFacade;
import org.velriren.ee.commons.app.services.RuleInfoFacade;
import org.velriren.ee.commons.app.services.SecurityThreatsFacade;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.config.main.MainConfig;
import org.velriren.ee.commons.server.DefaultServerFacade;
import org.velriren.ee.commons.threads.ExecutorUtils;
import org.velriren.ee.devtool.DevToolImpl;

import com.prirarex.cmd.server.CommandConsole;
import com.prirarex.cmd.server.ConsoleBuilder;
import com.prirarex.cmd.server.ConsoleServerType;

/**
 * Creates and registers the agent's services, once per JVM. Concrete analyzers, discovery adapters
 * and the instrumentation engine are the host's: it hands them in (e.g. Analyzers.addAll).
 */
public final class AgentBootstrap {

    /**
     * Guarded by the class lock of the synchronized start. It is set before any work, so a start
     * that throws partway is not retried by later calls.
     */
    private static boolean started;

    private AgentBootstrap() {
    }

    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        ServiceRegistry registry = ServiceRegistryFactory.get();
        registry.registerService(Analyzers.class, Analyzers.get());
        registry.registerService(DevTool.class, new DevToolImpl());
        // One holder serves both the DataFlow service and the thread-local data flow in
        // ContextHolder, so both see the same per-thread state.
        SharedLocalDataFlowHolder holder = new SharedLocalDataFlowHolder();
        registry.registerService(DataFlow.class, new SharedDataFlow(holder));
        ContextHolder.setThreadLocalDataFlow(holder);
        // The configuration instance kept here is the one loaded and applied below.
        ConfigurationService configuration = registry.registerService(ConfigurationService.class, new FileConfigurationService());
        registry.registerService(SensitiveDataService.class, new InMemorySensitiveDataService());
        // Built with the help command but activated only at the end of start, after every service
        // and configuration step has run.
        ConsoleBuilder console = ConsoleBuilder.get().helpCommand();
        registry.registerService(CommandConsole.class, console.build());
        // loads ProfileData, which adds its "profile" commands to the console registered before
        ProfileData.clear();
        // Applied before MainConfig and Logger start up, so they read the loaded values.
        configuration.loadConfig().apply();
        MainConfig.setup();
        MainConfig.startup();
        Logger.startup();
        // Without a console, no subscription, facades or report tasks are set up; the command
        // console is still activated.
        if (MainConfig.isConsoleConfigured()) {
            String url = ConfigProperty.HDIV_CONSOLE_URL.getValue();
            // the server subscription sets the token every console request carries
            new DefaultServerFacade(url, ConfigProperty.HDIV_SERVER_NAME.getValue(), registry.getService(ServerUUIDHandler.class).getId(),
                    ConfigProperty.HDIV_CONSOLE_TOKEN.getValue()).subscribe();
            // Created after subscribing, so the facades' requests carry the token the subscription
            // set.
            FacadeFactory.initFacades(url, ConfigProperty.HDIV_DEV_MODE.isEnabled());
            scheduleReports(registry);
        }
        console.activate(ConsoleServerType.SCLINE);
    }

    /**
     * One daemon scheduler sends what the console facades collected, each at its configured period
     * (in seconds); the threats facade's early submission runs on it at once.
     */
    private static void scheduleReports(ServiceRegistry registry) {
        // A single thread means reports never overlap one another.
        final ScheduledExecutorService scheduler = ExecutorUtils.buildScheduledExecutor(1, "console-report");
        final SecurityThreatsFacade threats = registry.getService(SecurityThreatsFacade.class);
        schedule(scheduler, threats::report, ConfigProperty.SECURITY_THREATS_TASK_TIME_PERIOD);
        schedule(scheduler, registry.getService(MetricsFacade.class)::report, ConfigProperty.METRICS_TASK_TIME_PERIOD);
        schedule(scheduler, registry.getService(RuleInfoFacade.class)::report, ConfigProperty.RULE_INFO_TIME_PERIOD);
        // Each submission callback queues an extra threats report at once, outside its regular
        // period.
        threats.registerSubmissionCallback(() -> scheduler.execute(threats::report));
    }

    /**
     * A report that fails is logged; the next period runs again.
     */
    private static void schedule(ScheduledExecutorService scheduler, final Runnable report, ConfigProperty period) {
        // Fixed delay counts from the end of one run. With a period of 60, the first report runs
        // 60 s after start, and each later one 60 s after the previous one ends.
        scheduler.scheduleWithFixedDelay(() -> {
            // Caught because a task that throws stops all its later runs on a
            // ScheduledExecutorService.
            try {
                report.run();
            } catch (RuntimeException e) {
                Logger.getLogger("AgentBootstrap").log(Level.WARNING, "Error reporting to the console", e);
            }
        }, period.getIntValue(), period.getIntValue(), TimeUnit.SECONDS);
    }

    /**
     * The data flow of the current thread, kept in one shared holder.
     */
    static class SharedDataFlow implements DataFlow {

        /**
         * The same holder that start gives to ContextHolder.
         */
        private final LocalDataFlowHolder holder;

        SharedDataFlow(LocalDataFlowHolder holder) {
            this.holder = holder;
        }

        @Override
        public LocalDataFlowHolder getLocalDataFlow() {
            return holder;
        }

        @Override
        public void setLocalDataFlow(LocalDataFlow observer) {
            // Replacing the observer updates the shared holder rather than swapping holders.
            holder.update(observer);
        }
    }
}
