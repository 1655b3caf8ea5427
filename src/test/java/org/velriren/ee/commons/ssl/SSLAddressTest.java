/*
 * Checks how SSLAddress patterns match addresses built from strings, resolved InetAddresses and
 * socket addresses. Host wildcards match subdomains regardless of case but not the bare domain or
 * a longer suffix. IP wildcards match by address even when a hostname is attached. Ports are
 * compared only when both sides carry one, with a URL's scheme supplying its default port.
 */
package org.velriren.ee.commons.ssl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;

class SSLAddressTest {

    @Test
    void patternsMatchHostOrAddressAndPortsOnlyWhenBothKnown() throws Exception {
        SSLAddress domain = SSLAddress.fromString("*.domain.com");
        // Case differs and a port is present, yet the match holds; "domain.com" alone and a host
        // that merely contains the domain do not match.
        assertTrue(domain.matches(SSLAddress.fromString("Api.Domain.com:443")));
        assertFalse(domain.matches(SSLAddress.fromString("domain.com")));
        assertFalse(domain.matches(SSLAddress.fromString("api.domain.com.evil.org")));

        SSLAddress network = SSLAddress.fromString("123.45.*.*");
        // getByAddress attaches the hostname to the four bytes without a lookup, so matching here
        // works from the address part.
        InetAddress resolved = InetAddress.getByAddress("host.example", new byte[] { 123, 45, 6, 7 });
        assertTrue(network.matches(SSLAddress.fromInetSocketAddress(new InetSocketAddress(resolved, 443))));
        assertTrue(network.matches(SSLAddress.fromInetAddress(resolved)));
        assertFalse(network.matches(SSLAddress.fromString("123.46.6.7")));

        SSLAddress console = SSLAddress.fromString("https://console.example/console");
        // The https URL implies port 443: no port or 443 matches, 8443 does not.
        assertTrue(console.matches(SSLAddress.fromString("console.example")));
        assertTrue(console.matches(SSLAddress.fromString("console.example:443")));
        assertFalse(console.matches(SSLAddress.fromString("console.example:8443")));
        // Bracketed IPv6 literals keep their port, so different ports do not match.
        assertTrue(SSLAddress.fromString("[::1]:8443").matches(SSLAddress.fromString("[::1]:8443")));
        assertFalse(SSLAddress.fromString("[::1]:8443").matches(SSLAddress.fromString("[::1]:8444")));
    }
}
