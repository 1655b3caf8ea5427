package org.velriren.ee.commons.client;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import org.velriren.ee.commons.Utils;
import org.velriren.ee.commons.threads.ExecutorUtils;

/**
 * Basic http std client, asynchronous operations.
 *
 */
public class BaseAsyncClient implements  AsyncHttpClient, RejectedExecutionHandler {

    private final static String POOL_BASE_NAME = "http-async-client";
    /**
     * Maximum number of thread that responds to console messages requests
     */
    private final static int POOL_SIZE = 4;
    /**
     * Maximum waiting to process jobs before out of memory errors can be thrown
     */
    private final static int QUEUE_MAX_SIZE = 100;

    /**
     * An empty callback which forces ignoring the result
     */
    private final static HttpResponseCallback IGNORING_CALLBACK = new HttpResponseCallback() {
        public void onResponse(HttpResponse response) {
            // Ignoring response
        }

        public void onError(Throwable cause) {
            // Ignoring potential errors
        }
    };

    /**
     * A job to process in an asynchronous way
     */
    private class HttpRequestRunnable implements Runnable {
        private final HttpRequest request;
        private final HttpResponseCallback callback;
        private Exception exception;
        /**
         * Each failed attempt of a cached request waits 200 ms and is re-queued, so 50 retries
         * give about 10 seconds before the error reaches the callback.
         */
        private int retries = 50;// (10seg / 200millis)

        private HttpRequestRunnable(HttpRequest request, HttpResponseCallback callback) {
            this.request = request;
            this.callback = callback;
        }

        public void run() {
            try {
                callback.onResponse(client.processRequest(request));
            } catch (Exception e) {
                exception = e;
                // Only cached requests are retried. The same runnable is re-submitted, so the
                // retry counter and last exception carry over between attempts. Other requests
                // report the failure at once.
                if (request.isCached() && retries-- > 0) {
                    // The sleep runs on a pool thread and holds one of the 4 workers for the whole
                    // delay.
                    Utils.secureSleep(200L);
                    pool.execute(this);
                } else {
                    reject();
                }
            }
        }

        private void reject() {
            // The exception is null only when the job is rejected before any attempt ran, so a
            // generic cause is given to the callback.
            if (exception == null) {
                exception = new IllegalStateException("The pool cannot accept any more requests");
            }
            callback.onError(exception);
        }
    }

    private final ExecutorService pool;
    // Synch client used to process
    private final SyncHttpClient client;

    public BaseAsyncClient(SyncHttpClient client) {
        this.client = client;
        this.pool = ExecutorUtils.buildExecutor(POOL_SIZE, QUEUE_MAX_SIZE, POOL_BASE_NAME);
        ((ThreadPoolExecutor) pool).setRejectedExecutionHandler(this);
    }

    /**
     * Asynchronous implementation, the result will be provided on the callback
     * @param request the request to process
     * @param callback callback to be implemented in order to receive the result
     */
    public void processRequest(HttpRequest request, HttpResponseCallback callback) {
        HttpRequestRunnable runnable = new HttpRequestRunnable(request, callback);
        pool.execute(runnable);
    }

    /**
     * see {@link #processRequest(HttpRequest, HttpResponseCallback)}
     * Default implementation ignoring response or errors
     * @param request the request to process
     */
    public void processRequest(HttpRequest request) {
        // Fire and forget: the result and any final error are discarded.
        processRequest(request, IGNORING_CALLBACK);
    }

    /**
     * When the pool cannot accept any more requests the job is rejected and its callback notified
     * @param r
     * @param executor
     */
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {

        // if it is a request job, notify the error to its callback
        if (r instanceof HttpRequestRunnable) {
            HttpRequestRunnable runnable = (HttpRequestRunnable) r;
            runnable.reject();
        }
    }
}
