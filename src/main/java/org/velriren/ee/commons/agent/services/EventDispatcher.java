package org.velriren.ee.commons.agent.services;

/**
 * Event dispatcher.
 */
public interface EventDispatcher {

    /**
     * Dispatch the event. Every component that was {@link EventAware} will be called with the given event.
     *
     * @param event Event to handle.
     */
    void dispatch(Event event);

    /**
     * Dispatch the event. Every component that was {@link EventAware} will be called with the given event. This method
     * provides a convenience creation of the event object.
     *
     * @param event Event type.
     */
    public void dispatch(Event.EventType event);


}
