/*
 * Wraps synchronous and callback-based work as chainable promises. ResolvedPromise and
 * RejectedPromise run the matching callback at once inside then, and turn any throw into a
 * rejection. AsyncPromise holds a job; once resolve or reject stores a settled promise,
 * triggerNext replays the registered callbacks on it and forwards their outcome to the promise
 * that then returned. The promisify helpers catch failures from suppliers and consumers and return
 * them as rejections.
 */
package org.velriren.ee.commons.function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Promised implementation that can be used for asynchronous callback wrapping.
 */
public abstract class Promises {

    static final Logger LOGGER = LoggerFactory.getLogger("Promises");
    /**
     * Shared settled promise with a null value; resolved() and resolved(null) both return this one
     * instance, cast to the requested type.
     */
    static final Promise<?> EMPTY = new ResolvedPromise<Object>(null);

    private Promises() {
    }

    /**
     * Creates a new asynchronous promise
     *
     * @param job to run - your code wrapped into promise
     * @param <E> value type
     * @return handler
     */
    public static <E> PromiseHandler<E> newPromise(Runnable job) {
        return new AsyncPromise<E>(job);
    }

    public static <E> Promise<E> resolved() {
        return (Promise<E>) EMPTY;
    }

    public static <E> Promise<E> resolved(E result) {
        return result == null ? Promises.<E>resolved() : new ResolvedPromise<E>(result);
    }

    public static <E> Promise<E> rejected(Throwable e) {
        return new RejectedPromise<E>(e);
    }

    public static Promise<Void> promisify(final Runnable callback) {
        return promisify(new Supplier<Void>() {
            @Override
            public Void get() {
                callback.run();
                return null;
            }
        });
    }

    public static <E> Promise<E> promisify(Supplier<E> supplier) {
        try {
            return resolved(supplier.get());
        } catch (Throwable e) {
            return rejected(e);
        }
    }

    public static <E, T> Function<E, Promise<T>> promisify(Consumer<E> consumer) {
        return promisify(consumer, null);
    }

    public static <E, T> Function<E, Promise<T>> promisify(Consumer<E> callback, T defaultValue) {
        return new PromisifiedConsumer<E, T>(callback, defaultValue);
    }

    private static class ResolvedPromise<E> extends Promise.BasePromise<E> {
        private final E result;

        ResolvedPromise(E result) {
            this.result = result;
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T> Promise<T> then(Function<E, Promise<T>> success, Function<Throwable, Promise<T>> error,
                                   Runnable always) {
            Promise promise;
            try {
                // With no success callback the value passes through unchanged, so an error-only
                // handler is skipped on a resolved promise.
                if (success == null) {
                    return (Promise<T>) Promises.resolved(result);
                }
                try {
                    promise = success.apply(result);
                } catch (Throwable e) {
                    return Promises.rejected(e);
                }
            } finally {
                // The always callback runs in finally, after success returns or throws and also on
                // the pass-through path; an Exception it throws is logged and does not change the
                // returned promise.
                if (always != null) {
                    try {
                        always.run();
                    } catch (Exception e) {
                        LOGGER.warn("Error in finally block of resolved promise", e);
                    }
                }
            }

            return promise;
        }
    }

    private static class RejectedPromise<E> extends Promise.BasePromise<E> {
        private final Throwable error;

        RejectedPromise(Throwable error) {
            this.error = error;
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T> Promise<T> then(Function<E, Promise<T>> success, Function<Throwable, Promise<T>> error,
                                   Runnable always) {
            Promise promise;
            try {
                // Without an error callback the rejection passes on with the same Throwable, so
                // success-only links are skipped until an error handler is reached.
                if (error == null) {
                    return Promises.rejected(this.error);
                }
                try {
                    promise = error.apply(this.error);
                } catch (Throwable e) {
                    return Promises.rejected(e);
                }
            } finally {
                if (always != null) {
                    try {
                        always.run();
                    } catch (Exception e) {
                        LOGGER.warn("Error in finally block of resolved promise", e);
                    }
                }
            }

            return promise;
        }
    }

    private static class PromisifiedConsumer<E, T> implements Function<E, Promise<T>> {
        private final Consumer<E> consumer;
        private final T result;

        PromisifiedConsumer(Consumer<E> consumer, T result) {
            this.consumer = consumer;
            this.result = result;
        }

        @Override
        public Promise<T> apply(final E e) {
            try {
                consumer.accept(e);
                // The consumer returns nothing, so the chain continues with the fixed value given
                // at creation, which is null by default.
                return Promises.resolved(result);
            } catch (Throwable t) {
                return Promises.rejected(t);
            }
        }
    }

    static class AsyncPromise<E> extends Promise.BasePromise<E> implements PromiseHandler<E> {

        /**
         * next is the promise handed out by then; its job is this promise itself, and triggerNext
         * settles it from the result of the callbacks.
         */
        AsyncPromise next;
        private Function successMap;
        private Function errorMap;
        private Runnable alwaysCallback;
        private Promise<?> nextPromise;
        private final Runnable async;

        public AsyncPromise(Runnable async) {
            this.async = async;
        }

        @Override
        public void run() {
            // Anything the job throws becomes a rejection, so a failing job still reaches the
            // error callbacks.
            try {
                async.run();
            } catch (Throwable t) {
                reject(t);
            }
        }

        @Override
        public void resolve(E result) {
            // Storing the settled promise under the lock orders it against then, which checks the
            // field under the same lock to choose between registering callbacks and running them
            // at once.
            synchronized (this) {
                nextPromise = new ResolvedPromise<E>(result);
            }
            triggerNext();
        }

        @Override
        public void reject(Throwable error) {
            synchronized (this) {
                nextPromise = new RejectedPromise<E>(error);
            }
            triggerNext();
        }

        @Override
        public <T2> Promise<T2> then(Function<E, Promise<T2>> success, Function<Throwable, Promise<T2>> error,
                                     Runnable always) {
            synchronized (this) {
                if (nextPromise == null) {
                    // Before settling, the callbacks are stored and a pending child promise is
                    // returned; triggerNext later feeds it.
                    next = new AsyncPromise<T2>(this);
                    successMap = success;
                    errorMap = error;
                    alwaysCallback = always;
                    return next;
                }
            }
            // Once settled, callbacks attached later run at once on the outcome.
            return ((Promise<E>) nextPromise).then(success, error, always);
        }

        @SuppressWarnings("unchecked")
        private void triggerNext() {
            if (next != null) {
                // The callbacks' result promise is chained once more so that its value or error
                // settles next; for example, success returning resolved(5) ends with
                // next.resolve(5).
                nextPromise.then(successMap, errorMap, alwaysCallback).then(new Function<Object, Object>() {
                    @Override
                    public Object apply(Object result) {
                        next.resolve(result);
                        return Promises.resolved();
                    }
                }, new Function<Throwable, Promise<?>>() {
                    @Override
                    public Promise<?> apply(Throwable error) {
                        next.reject(error);
                        return Promises.resolved();
                    }
                }, null);
            } else {
                // With no then registered the stored callbacks are all null, so this call only
                // passes the outcome through.
                nextPromise.then(successMap, errorMap, alwaysCallback);
            }
        }
    }
}
