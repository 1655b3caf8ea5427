/*
 * Immutable holder of a console response's body, status code and message, filled through
 * HttpResponseBuilder once the client has read them.
 */
package org.velriren.ee.commons.client;

/**
 * The response of a console request.
 */
public class HttpResponse {

    private final String payload;

    private final int responseCode;

    private final String responseMessage;

    /**
     * Fields never set on the builder give a null payload and message and a response code of 0.
     */
    private HttpResponse(HttpResponseBuilder builder) {
        this.payload = builder.payload;
        this.responseCode = builder.responseCode;
        this.responseMessage = builder.responseMessage;
    }

    public String getPayload() {
        return payload;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public static class HttpResponseBuilder {

        private String payload;

        private int responseCode;

        private String responseMessage;

        public HttpResponseBuilder payload(String payload) {
            this.payload = payload;
            return this;
        }

        public HttpResponseBuilder responseCode(int responseCode) {
            this.responseCode = responseCode;
            return this;
        }

        public HttpResponseBuilder responseMessage(String responseMessage) {
            this.responseMessage = responseMessage;
            return this;
        }

        public HttpResponse build() {
            return new HttpResponse(this);
        }
    }
}
