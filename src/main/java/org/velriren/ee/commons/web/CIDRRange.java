/*
 * Turns a CIDR string into a network number and a mask held as unsigned BigIntegers, then tests an
 * address by masking it and comparing the result with the network. Both the range and each tested
 * address go through parse, which accepts literal syntax only before handing the text to
 * InetAddress. IPv4 and IPv6 never match each other, because their byte lengths differ.
 */
package org.velriren.ee.commons.web;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * An IPv4 or IPv6 address range written as "address/prefix", e.g. "10.0.0.0/8". Addresses are
 * parsed as literals only; no name is ever looked up.
 */
public class CIDRRange {

    private final BigInteger network;

    private final BigInteger mask;

    /**
     * Byte length of the range's address, 4 or 16, used to reject addresses of the other family.
     */
    private final int bytes;

    /**
     * @throws IllegalArgumentException for a malformed range
     */
    public CIDRRange(String cidr) {
        int slash = cidr.indexOf('/');
        byte[] address = parse(slash < 0 ? cidr : cidr.substring(0, slash));
        bytes = address.length;
        int bits = bytes * 8;
        // Without a slash the range is a single host, so the prefix is the full width of 32 or
        // 128.
        int prefix = bits;
        if (slash >= 0) {
            try {
                prefix = Integer.parseInt(cidr.substring(slash + 1).trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid CIDR prefix: " + cidr, e);
            }
            if (prefix < 0 || prefix > bits) {
                throw new IllegalArgumentException("Invalid CIDR prefix: " + cidr);
            }
        }
        // All ones over the width, with the low (bits - prefix) bits cleared. For /8 on IPv4 that
        // is 0xFFFFFFFF xor 0x00FFFFFF = 0xFF000000; a /0 prefix gives 0, which matches every
        // address of the family.
        mask = BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE)
                .xor(BigInteger.ONE.shiftLeft(bits - prefix).subtract(BigInteger.ONE));
        network = new BigInteger(1, address).and(mask);
    }

    /**
     * @throws IllegalArgumentException when ip is not an address literal
     */
    public boolean isInRange(String ip) {
        byte[] address = parse(ip);
        return address.length == bytes && new BigInteger(1, address).and(mask).equals(network);
    }

    private static byte[] parse(String literal) {
        String value = literal == null ? "" : literal.trim();
        if (value.startsWith("[") && value.endsWith("]")) {
            value = value.substring(1, value.length() - 1);
        }
        if (!isLiteral(value)) {
            throw new IllegalArgumentException("Not an IP address: " + literal);
        }
        try {
            return InetAddress.getByName(value).getAddress();
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not an IP address: " + literal, e);
        }
    }

    /**
     * Lets only IPv4 dotted quads and IPv6 hex literals through, so InetAddress never resolves a
     * host name.
     */
    private static boolean isLiteral(String value) {
        if (value.isEmpty()) {
            return false;
        }
        if (value.indexOf(':') >= 0) {
            return value.matches("[0-9A-Fa-f:]+(:\\d{1,3}(\\.\\d{1,3}){3})?");
        }
        String[] parts = value.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }
}
