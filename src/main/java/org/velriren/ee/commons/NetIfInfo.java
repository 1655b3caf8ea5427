/*
 * Finds one hardware address for this machine and formats it as text. It first tries the interface
 * bound to the local host's address, then, if that gives nothing, scans all interfaces in name
 * order. A SocketException from the interface queries reaches the caller.
 */
package org.velriren.ee.commons;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Network interface information.
 */
public final class NetIfInfo {

    private NetIfInfo() {
    }

    /**
     * The hardware address of the local host's interface, else of the first non-loopback interface
     * by name that has one, as "%02X" bytes joined with '-'; null if there is none.
     */
    public static String getMacAddress() throws SocketException {
        byte[] mac = null;
        try {
            NetworkInterface ni = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
            if (ni != null) {
                mac = ni.getHardwareAddress();
            }
        } catch (UnknownHostException e) {
            // fall back to the interface list
        }
        // A missing interface and an interface with no hardware address both lead to the scan.
        if (mac == null || mac.length == 0) {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            // Sorting by name picks the same interface on every call, whatever order the platform
            // lists them in.
            Collections.sort(interfaces, new Comparator<NetworkInterface>() {
                public int compare(NetworkInterface a, NetworkInterface b) {
                    return a.getName().compareTo(b.getName());
                }
            });
            for (NetworkInterface ni : interfaces) {
                if (!ni.isLoopback()) {
                    byte[] address = ni.getHardwareAddress();
                    if (address != null && address.length > 0) {
                        mac = address;
                        break;
                    }
                }
            }
        }
        if (mac == null || mac.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mac.length; i++) {
            // Each byte is printed as two uppercase hex digits, a negative byte as its unsigned
            // value, with a dash after every byte but the last: bytes 0x00, 0x1A, 0xFF give
            // "00-1A-FF".
            sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
        }
        return sb.toString();
    }
}
