package org.velriren.ee.commons.ssl.socket;

import javax.net.ssl.SSLSocket;

/**
 * SSLSocketListener.
 * 
 * 
 */
public interface SSLSocketListener {

    /**
     * Called when an {@link SSLSocket} is successfully connected.
     * 
     * @param hostname
     *            hostname
     * @param sock
     *            sock
     */
    void onConnect(String hostname, SSLSocket sock);

    /**
     * Called when an {@link SSLSocket} is closed.
     * 
     * @param sock
     *            sock
     */
    void onClose(SSLSocket sock);

}
