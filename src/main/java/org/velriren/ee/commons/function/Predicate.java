package org.velriren.ee.commons.function;

/**
 * Single-value test that Predicates builds and combines.
 */
public interface Predicate<T> {
    /**
     * Test
     *
     * @param value value
     * @return status
     */
    boolean test(T value);

}
