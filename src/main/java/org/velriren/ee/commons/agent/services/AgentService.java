package org.velriren.ee.commons.agent.services;

import com.prirarex.cmd.server.CommandConsole;
import com.prirarex.cmd.server.CommandRegistration;

import org.velriren.ee.commons.app.ServiceRegistry;
import org.velriren.ee.commons.app.ServiceRegistryFactory;

/**
 * Agent service abstraction.
 */
public class AgentService {

    /**
     * Service resolver.
     */
    protected ServiceRegistry sr;

    /**
     * Create a new instance of {@link org.velriren.ee.commons.agent.services.AgentService} with the default {@link ServiceRegistry},
     * {@link ServiceRegistryFactory#get()}.
     */
    public AgentService() {
        // default service registry.
        sr = ServiceRegistryFactory.get();
    }

    /**
     * Returns the service asked.
     *
     * @param service service class
     * @param <T>     service type.
     * @return Agent single instance of service.
     * @see ServiceRegistry#getService(Class)
     */
    protected final <T> T getService(Class<T> service) {
        // Uses the registry captured when this instance was built, not the factory's current one.
        return sr.getService(service);
    }

    /**
     * Register a command and returns the registration.
     *
     * @param cmd command to register.
     * @return Command Registration.
     */
    protected final CommandRegistration cmd(String cmd) {
        // The console service may be absent, so the lookup can yield null.
        CommandConsole console = getService(CommandConsole.class);

        // Never returns null: without a console a new CommandRegistration is returned, so callers
        // can chain without checks.
        return console != null ? console.cmd(cmd) : new CommandRegistration();
    }

}
