/*
 * Maps one input value to a result of type R.
 */
package org.velriren.ee.commons.function;

public interface Function<T, R> {

    R apply(T value);
}
