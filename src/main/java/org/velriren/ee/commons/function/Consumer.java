package org.velriren.ee.commons.function;

/**
 * Consumer of a single value.
 *
 */
public interface Consumer<T> {
    /**
     * Accept
     *
     * @param v value
     */
    void accept(T v);
}
