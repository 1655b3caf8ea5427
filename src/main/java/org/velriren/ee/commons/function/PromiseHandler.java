package org.velriren.ee.commons.function;

/**
 * Specialized promise
 *
 * @param <E> value type
 */
public interface PromiseHandler<E> extends Promise<E>, Runnable {
    /**
     * Resolving or rejecting settles this promise and fires the chained callbacks.
     */
    void resolve(E result);

    void reject(Throwable error);
}
