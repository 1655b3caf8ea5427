/*
 * Holds a host name as given. Only null and empty are rejected; no conversion or syntax check is
 * done.
 */
package org.velriren.ee.jdk6.ssl;

/**
 * SNI host name for JDK 6 runtimes, which have no javax.net.ssl.SNIHostName
 */
public final class SNIHostName {

    private final String asciiName;

    public SNIHostName(String hostname) {
        if (hostname == null || hostname.length() == 0) {
            throw new IllegalArgumentException("Server name cannot be empty");
        }
        this.asciiName = hostname;
    }

    public String getAsciiName() {
        return asciiName;
    }
}
