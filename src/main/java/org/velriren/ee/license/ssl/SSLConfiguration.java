/*
 * Exposes two per-host SSL flags: whether the hostname is verified and whether the host is treated
 * as trusted.
 */
package org.velriren.ee.license.ssl;

public interface SSLConfiguration {
    public boolean isVerifyHostname();

    public boolean isTrustedHost();
}
