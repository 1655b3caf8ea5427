/*
 * Holds process-wide static state for console calls: one synchronous and one asynchronous HTTP
 * client, plus the tokens. The static block installs a BaseClient and a BaseAsyncClient that wraps
 * that same client, and httpClient replaces both together. request() starts each builder with the
 * current TOKEN, so setToken affects only requests built afterwards.
 */
package org.velriren.ee.commons.client;

import java.io.IOException;

public class ConsoleConnectionManager {

    private static String BASE_TOKEN;
    private static String TOKEN;
    private static SyncHttpClient SYNC_HTTP_CLIENT;
    private static AsyncHttpClient ASYNC_HTTP_CLIENT;

    static {
        // default clients
        SyncHttpClient sync = new BaseClient();
        AsyncHttpClient async = new BaseAsyncClient(sync);
        httpClient(sync, async);
    }

    /**
     * The base token is only stored and returned; nothing here applies it to requests.
     */
    public static void setBaseToken(String token) {
        BASE_TOKEN = token;
    }

    public static String getBaseToken() {
        return BASE_TOKEN;
    }

    public static void setToken(String tokenStr) {
        TOKEN = tokenStr;
    }

    public static HttpResponse processRequest(HttpRequest request) throws IOException {
        return SYNC_HTTP_CLIENT.processRequest(request);
    }

    public static void processAsyncRequest(HttpRequest request, AsyncHttpClient.HttpResponseCallback callback) {
        ASYNC_HTTP_CLIENT.processRequest(request, callback);
    }

    public static void processAsyncRequest(HttpRequest request) {
        ASYNC_HTTP_CLIENT.processRequest(request);
    }

    public static HttpRequest.HttpRequestBuilder request() {
        return new HttpRequest.HttpRequestBuilder()
                .securityToken(TOKEN);
    }

    public static void httpClient(SyncHttpClient sync, AsyncHttpClient async) {
        SYNC_HTTP_CLIENT = sync;
        ASYNC_HTTP_CLIENT = async;
    }


}
