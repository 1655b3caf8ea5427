/*
 * Base for console commands that read agent services: get() fetches the registry from
 * ServiceRegistryFactory on every call, and get(Class) asks that registry for one service.
 */
package org.velriren.ee.commons.agent.services;

import com.prirarex.cmd.server.AbstractCommand;

import org.velriren.ee.commons.app.ServiceRegistry;
import org.velriren.ee.commons.app.ServiceRegistryFactory;

public abstract class AgentCommand extends AbstractCommand {

    public AgentCommand(String... names) {
        super(names);
    }

    public AgentCommand(boolean expert, String... names) {
        super(expert, names);
    }

    protected <T> T get(Class<T> service) {
        return get().getService(service);
    }

    protected ServiceRegistry get() {
        return ServiceRegistryFactory.get();
    }
}
