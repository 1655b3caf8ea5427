/*
 * Checks that promises from Promises chain through success and error callbacks. Already settled
 * promises run a callback as soon as it is attached, a rejection skips ahead to the next error
 * callback, and a promise from newPromise settles when its job runs, rejecting if the job throws.
 * Results go into a local list, so assertions placed right after each chain show that the
 * callbacks already ran synchronously.
 */
package org.velriren.ee.commons.function;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PromisesTest {

    @Test
    void settledPromisesRunTheirCallbacksSynchronouslyAndRecoverFromErrors() {
        final List<Object> seen = new ArrayList<Object>();
        // Trace: the value 1 flows into the first callback, which returns a promise resolved with
        // 2, so the second callback receives 2.
        Promises.resolved(1).success(new Function<Integer, Promise<Integer>>() {
            @Override
            public Promise<Integer> apply(Integer x) {
                return Promises.resolved(x + 1);
            }
        }).success(new Function<Integer, Promise<Object>>() {
            @Override
            public Promise<Object> apply(Integer x) {
                seen.add(x);
                // The rejected promise returned here makes the chain skip to the error callback,
                // which receives this exception.
                return Promises.rejected(new IllegalStateException("boom"));
            }
        }).error(new Function<Throwable, Promise<Object>>() {
            @Override
            public Promise<Object> apply(Throwable e) {
                seen.add(e.getMessage());
                return Promises.resolved();
            }
        });
        // Two entries, 2 and then "boom", show that both callbacks ran before this line.
        assertEquals(2, seen.size());
        assertEquals(2, seen.get(0));
        assertEquals("boom", seen.get(1));
    }

    @Test
    void asyncPromiseRunsCallbacksAttachedAfterItSettled() {
        final List<Object> seen = new ArrayList<Object>();
        PromiseHandler<Integer> handler = Promises.newPromise(new Runnable() {
            public void run() {
            }
        });
        handler.run();
        // The promise is resolved before the callback is attached, to check that a late callback
        // still receives the value 1.
        handler.resolve(1);
        handler.success(new Function<Integer, Promise<Object>>() {
            @Override
            public Promise<Object> apply(Integer x) {
                seen.add(x);
                return Promises.resolved();
            }
        });
        assertEquals(1, seen.size());
    }

    @Test
    void throwingJobRejectsThePromise() {
        final List<Object> seen = new ArrayList<Object>();
        PromiseHandler<Object> handler = Promises.newPromise(new Runnable() {
            public void run() {
                throw new IllegalStateException("job failed");
            }
        });
        handler.error(new Function<Throwable, Promise<Object>>() {
            @Override
            public Promise<Object> apply(Throwable e) {
                seen.add(e.getMessage());
                return Promises.resolved();
            }
        });
        // The error callback is attached first, and running the throwing job then rejects the
        // promise with the job's exception.
        handler.run();
        assertEquals("job failed", seen.get(0));
    }
}
