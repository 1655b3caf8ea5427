package org.velriren.ee.commons.app.model;

/**
 * Implemented by request wrappers that can expose the framework request they wrap.
 */
public interface HttpRequestWrapper {

    /**
     * Gets the request object which builds this class.
     * Useful if we must know the object of the framework we are hooking
     *
     * @param <T> Class to return
     *
     * @return Request object which produces the wrapper
     */
    <T> T getNativeRequest();

}
