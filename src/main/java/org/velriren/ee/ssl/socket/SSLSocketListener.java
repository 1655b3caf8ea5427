package org.velriren.ee.ssl.socket;

import javax.net.ssl.SSLSocket;

/**
 * Interface to define custom on open/close socket listeners.
 *
 */
public interface SSLSocketListener {
    /**
     * Executed when the socket is connected.
     * 
     * @param socket Socket instance
     */
    void onConnect(String hostname, SSLSocket socket);

    /**
     * Executed when the socket is closed.
     * 
     * @param socket Socket instance
     */
    void onClose(SSLSocket socket);

}
