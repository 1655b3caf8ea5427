package org.velriren.ee.commons.client;

import java.io.IOException;

/**
 * API for the synchronous http client
 */
public interface SyncHttpClient extends HttpClient {

    /**
     * Send the request and wait for its response
     * @param request the request to process
     * @return the response
     * @throws IOException if the request cannot be processed
     */
    HttpResponse processRequest(HttpRequest request) throws IOException;
}
