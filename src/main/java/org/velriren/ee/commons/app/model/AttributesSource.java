package org.velriren.ee.commons.app.model;

/**
 * Interface to describe any source from which attributes may be taken.
 *
 */
public interface AttributesSource {

    /**
     * Keys are plain strings shared by get, set and has.
     */
    Object getAttribute(String key);

    void setAttribute(String key, Object value);

    boolean hasAttribute(String key);
}
