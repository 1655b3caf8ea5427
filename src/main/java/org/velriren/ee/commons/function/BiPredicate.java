/*
 * Boolean test over a pair of values, combined by Predicates.and.
 */
package org.velriren.ee.commons.function;

public interface BiPredicate<T, U> {
    boolean test(T v1, U v2);
}
