/*
 * Passes an SNIHostName between code running on one thread through a ThreadLocal. set and get see
 * only the calling thread's value, and clear removes it so that a pooled thread keeps none.
 */
package org.velriren.ee.jdk6.ssl;

/**
 * The SNI host name of the connection being opened on this thread, for JDK 6 runtimes
 */
public final class ServerNameParameters {

    private static final ThreadLocal<SNIHostName> SERVER_NAME = new ThreadLocal<SNIHostName>();

    private ServerNameParameters() {
    }

    public static void set(SNIHostName serverName) {
        SERVER_NAME.set(serverName);
    }

    public static SNIHostName get() {
        return SERVER_NAME.get();
    }

    public static void clear() {
        SERVER_NAME.remove();
    }
}
