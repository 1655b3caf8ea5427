package org.velriren.ee.commons.function;

public interface Supplier<T> {
    /**
     * Get
     *
     * @return get
     */
    T get();
}
