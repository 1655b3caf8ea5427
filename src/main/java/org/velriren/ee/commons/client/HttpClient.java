package org.velriren.ee.commons.client;

/**
 * Common type of the synchronous and asynchronous http clients.
 */
public interface HttpClient {
}
