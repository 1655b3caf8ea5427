package org.velriren.ee.commons.app.model;

import java.util.Map;

/**
 * Checks a request in order to determine if this request should be blocked or not
 *
 */
public interface RequestChecker<T> {

    // Start session to check frequency
    void startCheck();

    // Check if must be blocked
    boolean check(T requesterId);

    // List of requests
    Map<T, Integer> getRequests();

    // Clear all requests
    void clear();

}
