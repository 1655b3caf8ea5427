/*
 * Carries one event type, set when the event is built and never changed, so the same event can go
 * to each receiving component.
 */
package org.velriren.ee.commons.agent.services;

/**
 * An agent event handed to {@link EventAware} components by an {@link EventDispatcher}.
 */
public class Event {

    /**
     * The kinds of agent event; the agent that dispatches events names them.
     */
    public enum EventType {
    }

    private final EventType type;

    public Event(EventType type) {
        this.type = type;
    }

    public EventType getType() {
        return type;
    }
}
