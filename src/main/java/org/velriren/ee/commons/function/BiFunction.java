/*
 * Computes a result of type R from two arguments.
 */
package org.velriren.ee.commons.function;

public interface BiFunction<T, U, R> {

    R apply(T t, U u);

}
