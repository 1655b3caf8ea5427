package org.velriren.ee.commons.threads;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.velriren.ee.commons.app.Logger;

/**
 * ExecutorUtils.
 * 
 * 
 */
public class ExecutorUtils {

    /**
     * Every executor built here is registered so stop() can shut all of them down. Entries are
     * never removed.
     */
    private static final List<ExecutorService> SERVICES = new ArrayList<ExecutorService>();

    /**
     * Stops the managed executors.
     */
    public static void stop() {
        for (ExecutorService service : SERVICES) {
            stopExecutor(service);
        }
    }

    /**
     * Worst case per executor: 30 s for a graceful shutdown, then an interrupt and another 30 s.
     * That is about 60 s each, so three stuck executors take about 3 minutes.
     */
    private static void stopExecutor(ExecutorService service) {
        service.shutdown();
        try {
            if (!service.awaitTermination(30, TimeUnit.SECONDS)) {
                service.shutdownNow();
                if (!service.awaitTermination(30, TimeUnit.SECONDS)) {
                    Logger.getLogger("ThreadService").log(Level.SEVERE, "ThreadService has not terminated successfully");
                }
            }
        } catch (InterruptedException ie) {
            // If interrupted while waiting, the executor is forced down and the interrupt flag is
            // restored so the caller still sees it.
            service.shutdownNow();
            // Preserve the interrupt status
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Builds a scheduled executor handler.
     * 
     * @param threadPoolSize
     *            number of threads used to execute the scheduled tasks
     * @param prefix
     *            task prefix
     * @return executor instance
     */
    public static ScheduledExecutorService buildScheduledExecutor(int threadPoolSize, String prefix) {
        ThreadFactory threadFactory = new DefaultThreadFactory(prefix);
        // Threads are created by the prefix-naming factory and registered for stop().
        ScheduledExecutorService s = Executors.newScheduledThreadPool(threadPoolSize, threadFactory);
        SERVICES.add(s);
        return s;
    }

    /**
     * Builds a scheduled executor handler.
     * 
     * @param threadPoolSize
     *            number of threads used to execute the scheduled tasks
     * @return executor instance
     */
    public static ScheduledExecutorService buildScheduledExecutor(int threadPoolSize) {
        return buildScheduledExecutor(threadPoolSize, "thread-service-factory");
    }

    /**
     * Builds a executor handler.
     * 
     * @param threadPoolSize
     *            number of threads used to execute the scheduled tasks
     * @param queueSize
     *            size of the queue
     * @param prefix
     *            task prefix
     * @return executor instance
     */
    public static ExecutorService buildExecutor(int threadPoolSize, int queueSize, String prefix) {
        ThreadFactory threadFactory = new DefaultThreadFactory(prefix);
        // Fixed size because core equals max, so the keep-alive of 0 never applies. The queue
        // holds at most queueSize tasks, which must be above 0. When it is full and all threads
        // are busy, submissions are rejected.
        ExecutorService s = new ThreadPoolExecutor(threadPoolSize, threadPoolSize, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(queueSize),
                threadFactory);
        SERVICES.add(s);
        return s;
    }

}
