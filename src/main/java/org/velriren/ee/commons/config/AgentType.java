/*
 * Lists the three agent modes: no agent, developer agent and enterprise agent.
 */
package org.velriren.ee.commons.config;

/**
 * Which agent runs the library: none, the developer agent or the enterprise agent.
 */
public enum AgentType {
    NO_AGENT,
    DEV_AGENT,
    EE_AGENT
}
