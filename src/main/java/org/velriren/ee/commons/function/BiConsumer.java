/*
 * Callback taking two values and returning nothing, for side effects.
 */
package org.velriren.ee.commons.function;

public interface BiConsumer<T, U> {
    void accept(T v1, U v2);
}
