/*
 * Checks that ExecutorUtils pools run tasks on daemon threads named with the given prefix and a
 * counter starting at 1. Each pool runs one task that reports its own thread, with a five-second
 * limit on the result. Both pools are shut down individually afterwards.
 */
package org.velriren.ee.commons.threads;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ExecutorUtilsTest {

    @Test
    void poolThreadsAreNamedDaemons() throws Exception {
        ExecutorService pool = ExecutorUtils.buildExecutor(1, 1, "t");
        // The task returns its own thread so its name and daemon flag can be checked outside the
        // pool.
        Thread thread = pool.submit(new Callable<Thread>() {
            public Thread call() {
                return Thread.currentThread();
            }
        }).get(5, TimeUnit.SECONDS);
        assertEquals("t-1", thread.getName());
        assertTrue(thread.isDaemon());
        ScheduledExecutorService scheduled = ExecutorUtils.buildScheduledExecutor(1, "s");
        // The scheduled check runs inside the pool thread, because the thread is not handed back.
        assertTrue(scheduled.schedule(new Callable<Boolean>() {
            public Boolean call() {
                return Thread.currentThread().isDaemon() && Thread.currentThread().getName().equals("s-1");
            }
        }, 1, TimeUnit.MILLISECONDS).get(5, TimeUnit.SECONDS));
        // not ExecutorUtils.stop(): it would also stop the pools of other tests in this JVM
        pool.shutdown();
        // Shutting down only these two pools lets their threads end without touching other pools.
        scheduled.shutdown();
    }
}
