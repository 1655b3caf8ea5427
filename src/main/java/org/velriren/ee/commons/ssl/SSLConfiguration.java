/*
 * Per-host answers on whether hostnames are verified and whether the host is trusted.
 */
package org.velriren.ee.commons.ssl;

public interface SSLConfiguration {

    boolean isVerifyHostname();

    boolean isTrustedHost();
}
