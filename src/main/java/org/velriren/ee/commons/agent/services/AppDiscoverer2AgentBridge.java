/*
 * Declares a single accessor that returns the agent's Logger wrapper.
 */
package org.velriren.ee.commons.agent.services;

public interface AppDiscoverer2AgentBridge {

    Logger getLogger();
}
