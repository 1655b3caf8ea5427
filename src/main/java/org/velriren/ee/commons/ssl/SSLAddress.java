/*
 * Holds a host, an optional IP and an optional port, built from strings, URLs or java.net
 * addresses, and tests whether another address falls under it. The host is lower-cased and
 * compiled into a regex at construction, with each '*' matching any run of characters that
 * contains no dot. matches() compares ports only when both sides know them, and accepts a match on
 * either the other side's host name or its IP.
 */
package org.velriren.ee.commons.ssl;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A host (name, IP or pattern such as <tt>*.domain.com</tt> or <tt>123.45.*.*</tt>, where '*'
 * stands for any part between dots), its resolved IP when known and its port when known. Nothing
 * is resolved or looked up here.
 */
public final class SSLAddress {

    /**
     * URL.getPort() also returns -1 when no port is given, which lets fromUrl compare against this
     * constant directly.
     */
    private static final int UNKNOWN_PORT = -1;

    private final String host;

    private final String ip;

    private final int port;

    private final Pattern pattern;

    private SSLAddress(String host, String ip, int port) {
        // The host is lower-cased once here and the value being tested in matchesHost, so matching
        // ignores case.
        this.host = host == null ? null : host.toLowerCase(Locale.ROOT);
        this.ip = ip;
        this.port = port;
        StringBuilder regex = new StringBuilder();
        if (this.host != null) {
            // The -1 limit keeps empty parts, so a leading or trailing '*' still yields a
            // wildcard. "123.45.*" splits into "123.45." and "", which ends the regex with [^.]*.
            for (String part : this.host.split("\\*", -1)) {
                regex.append(regex.length() == 0 ? "" : "[^.]*").append(Pattern.quote(part));
            }
        }
        // With a null host the regex is empty, but matchesHost tests host != null first, so the
        // pattern is then never consulted.
        this.pattern = Pattern.compile(regex.toString());
    }

    /**
     * Parses <tt>host</tt>, <tt>host:port</tt>, <tt>[IPv6]:port</tt> or a URL
     */
    public static SSLAddress fromString(String address) {
        String value = address.trim();
        int scheme = value.indexOf("://");
        // A value containing "://" is tried as a URL first, so the scheme's default port applies
        // when none is written.
        if (scheme >= 0) {
            try {
                return fromUrl(new URL(value));
            } catch (MalformedURLException e) {
                value = value.substring(scheme + 3).split("[/?#]", 2)[0];
            }
        }
        // Bracketed IPv6 literal: the text inside the brackets is the host, and what follows ']'
        // is read as a port. "[::1]:443" gives host "::1" and port 443.
        if (value.startsWith("[")) {
            int end = value.indexOf(']');
            return new SSLAddress(value.substring(1, end), null, port(value.substring(end + 1)));
        }
        int colon = value.indexOf(':');
        // Exactly one colon means host:port. More than one colon without brackets is taken as a
        // bare IPv6 address with no port, so "fe80::1" is a host only.
        if (colon >= 0 && colon == value.lastIndexOf(':')) {
            // port() is handed the text from the colon on, such as ":8080", and strips the colon
            // itself.
            return new SSLAddress(value.substring(0, colon), null, port(value.substring(colon)));
        }
        return new SSLAddress(value, null, UNKNOWN_PORT);
    }

    private static int port(String value) {
        // Text without a leading ':' means no port; a non-numeric port throws
        // NumberFormatException.
        return value.startsWith(":") ? Integer.parseInt(value.substring(1)) : UNKNOWN_PORT;
    }

    /**
     * A URL without port has its protocol's default port
     */
    public static SSLAddress fromUrl(URL url) {
        String host = url.getHost();
        // URL.getHost() keeps the brackets of an IPv6 literal. They are removed so the host has
        // the same form as one from fromString.
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        return new SSLAddress(host, null, url.getPort() == UNKNOWN_PORT ? url.getDefaultPort() : url.getPort());
    }

    public static SSLAddress fromInetSocketAddress(InetSocketAddress address) {
        InetAddress resolved = address.getAddress();
        // getHostString() returns the name or literal the socket address was made with, without a
        // reverse lookup. The IP is null when the address is unresolved.
        return new SSLAddress(address.getHostString(), resolved == null ? null : resolved.getHostAddress(), address.getPort());
    }

    public static SSLAddress fromInetAddress(InetAddress address) {
        // toString() is "name/ip" with an empty name when the address was not created from one,
        // and it does no reverse lookup
        String text = address.toString();
        int slash = text.lastIndexOf('/');
        // An address created from a name prints "name/ip" and yields the name. One created without
        // a name prints "/ip", with the slash at index 0, so its IP text is used as the host.
        String name = slash > 0 ? text.substring(0, slash) : address.getHostAddress();
        return new SSLAddress(name, address.getHostAddress(), UNKNOWN_PORT);
    }

    /**
     * Whether the given address is one of the addresses this one stands for: its host name or IP
     * matches this host (pattern), and the ports are equal when both are known.
     */
    public boolean matches(SSLAddress address) {
        // An unknown port on either side matches any port; only two known, different ports reject.
        if (port != UNKNOWN_PORT && address.port != UNKNOWN_PORT && port != address.port) {
            return false;
        }
        // The host pattern "10.0.*.*" thus matches an address that carries a host name, provided
        // its IP fits the pattern.
        return matchesHost(address.host) || matchesHost(address.ip);
    }

    private boolean matchesHost(String value) {
        // matches() needs the whole value to fit the pattern; a substring match is not enough.
        return host != null && value != null && pattern.matcher(value.toLowerCase(Locale.ROOT)).matches();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SSLAddress)) {
            return false;
        }
        SSLAddress other = (SSLAddress) o;
        // Equality compares the lower-cased host, so addresses built from "Host" and "host" are
        // equal. The pattern is derived from the host and is not compared.
        return port == other.port && equal(host, other.host) && equal(ip, other.ip);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        return ((host == null ? 0 : host.hashCode()) * 31 + (ip == null ? 0 : ip.hashCode())) * 31 + port;
    }

    @Override
    public String toString() {
        return host + (ip == null || ip.equals(host) ? "" : "/" + ip) + (port == UNKNOWN_PORT ? "" : ":" + port);
    }
}
