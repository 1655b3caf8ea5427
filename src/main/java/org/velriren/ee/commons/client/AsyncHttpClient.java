package org.velriren.ee.commons.client;

/**
 * API for the async http client
 *
 *
 */
public interface AsyncHttpClient extends HttpClient {

    /**
     * Request the asynchronous processing of a request and give the result on the callback
     * @param request the request to process
     * @param callback to give the result of the process, the implementation has the responsability of being thread safe
     */
    public void processRequest(HttpRequest request, HttpResponseCallback callback);

    /**
     * Request the asynchronous process of a request and ignore the result
     * @param request a request to process or retry
     */
    public void processRequest(HttpRequest request);

    /**
     * Describes the behaviour of the callback after a request is processed
     */
    public interface HttpResponseCallback {

        /**
         * Whenever a request is successfully processed this method is called
         * @param response
         */
        void onResponse(HttpResponse response);

        /**
         * When an error happens the exception is given to this method
         * @param cause
         */
        void onError(Throwable cause);
    }

}
