/*
 * Finds, in an exception's cause chain, the network error showing that a server could not be
 * reached.
 */
package org.velriren.ee.commons.client;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class HttpClientUtils {

    private HttpClientUtils() {
    }

    /**
     * @param cause an error raised while talking to a server
     * @return the exception of the cause chain telling that the server could not be reached, or null
     */
    public static Exception connectionError(Throwable cause) {
        // Walks from cause to cause and stops when a throwable is its own cause. For an
        // IOException wrapping a ConnectException it returns the ConnectException.
        for (Throwable t = cause; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof ConnectException || t instanceof SocketTimeoutException
                    || t instanceof UnknownHostException || t instanceof NoRouteToHostException) {
                // All four matched types are IOExceptions, so the cast always holds.
                return (Exception) t;
            }
        }
        return null;
    }
}
