package org.velriren.ee.commons.agent.services;

/**
 * 'Hook' for aware on events.
 *
 * @see Event
 */
public interface EventAware {

    /**
     * Handles the event.
     *
     * @param event Fired event.
     */
    void onEvent(Event event);
}
