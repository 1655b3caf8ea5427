/*
 * Lists GET, POST and PUT; supportsPayload tells clients whether to send a request body.
 */
package org.velriren.ee.commons.client;

/**
 * The http methods the console clients use.
 */
public enum HttpMethod {
    GET,
    POST,
    PUT;

    /**
     * @return true when a request body may be sent with the method
     */
    public boolean supportsPayload() {
        return this == POST || this == PUT;
    }
}
