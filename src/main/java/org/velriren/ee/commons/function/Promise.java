package org.velriren.ee.commons.function;

/**
 * Promise interface that provides always, success and error callbacks which can be chained.
 *
 * @param <E> value type
 */
public interface Promise<E> {

    /**
     * Add always callback
     *
     * @param always runnable
     * @return next promise
     */
    Promise<E> always(Runnable always);

    /**
     * Add success callback
     *
     * @param success function
     * @param <T> value type
     * @return next promise
     */
    <T> Promise<T> success(Function<E, Promise<T>> success);

    /**
     * Add error callback
     *
     * @param error error function
     * @param <T> value type
     * @return next promise
     */
    <T> Promise<T> error(Function<Throwable, Promise<T>> error);

    /**
     * Routes success, error and always through then, so subclasses implement only that one method.
     */
    public static abstract class BasePromise<E> implements Promise<E> {

        @Override
        public <T> Promise<T> success(Function<E, Promise<T>> success) {
            // In the Promises implementations, a null handler passes the value or error on
            // unchanged.
            return then(success, null, null);
        }

        @Override
        public <T> Promise<T> error(Function<Throwable, Promise<T>> error) {
            return then(null, error, null);
        }

        @Override
        public Promise<E> always(Runnable always) {
            return then(null, null, always);
        }

    }

    /**
     * Add success, error and always callback
     *
     * @param success success function callback
     * @param error error function callback
     * @param always runnable
     * @return next promise
     */
    <T> Promise<T> then(Function<E, Promise<T>> success, Function<Throwable, Promise<T>> error, Runnable always);
}
