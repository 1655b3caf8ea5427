/*
 * Creates SSL sockets that choose between two underlying factories for each destination. The
 * trusted factory from SSLManager serves hosts whose configuration has isTrustedHost set, and the
 * default factory serves all others. Every connected socket is wrapped in HdivSSLSocket. When the
 * destination is not yet known, as with the no-argument createSocket or when layering over a
 * socket without a remote address, both candidates are created and handed, together with this
 * factory, to HdivUnconnectedSSLSocket. The trusted flag is looked up again on every socket
 * request.
 */
package org.velriren.ee.commons.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.velriren.ee.commons.ssl.socket.HdivSSLSocket;
import org.velriren.ee.commons.ssl.socket.HdivUnconnectedSSLSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HdivSSLSocketFactory extends SSLSocketFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(HdivSSLSocketFactory.class);
    /**
     * volatile so that the double-checked lazy initialization in getDefault publishes a fully
     * constructed instance to other threads.
     */
    private static volatile HdivSSLSocketFactory DEFAULT;
    private final SSLSocketFactory defaultFactory;
    private final SSLSocketFactory trustedFactory;
    private final SSLEnvironment environment;

    /**
     * Returns one shared factory, created on first use, with SSLManager.INSTANCE as its
     * environment; the second null check inside the lock stops two racing threads from each
     * creating one.
     */
    public static SocketFactory getDefault() {
        if (DEFAULT == null) {
            synchronized (HdivSSLSocketFactory.class) {
                if (DEFAULT == null) {
                    DEFAULT = new HdivSSLSocketFactory(SSLManager.INSTANCE);
                }
            }
        }
        return DEFAULT;
    }

    public HdivSSLSocketFactory(SSLEnvironment environment) {
        this(SSLManager.INSTANCE.createDefaultSSLSocketFactory(), environment);
    }

    public HdivSSLSocketFactory(SSLSocketFactory defaultFactory, SSLEnvironment environment) {
        this.environment = environment;
        this.defaultFactory = defaultFactory;
        // The trusted factory always comes from SSLManager, even when the caller supplies its own
        // default factory.
        this.trustedFactory = SSLManager.INSTANCE.createTrustedSSLSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return defaultFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return defaultFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket socket, InputStream inputStream, boolean autoClose) throws IOException {
        // A socket without a remote address gives nothing to look up, so both candidate SSL
        // sockets are layered over it and the choice is deferred.
        InetAddress inetAddress = socket.getInetAddress();
        if (inetAddress == null) {
            Socket trustedSocket = trustedFactory.createSocket(socket, inputStream, autoClose);
            Socket defaultSocket = defaultFactory.createSocket(socket, inputStream, autoClose);
            return new HdivUnconnectedSSLSocket(this, trustedSocket, defaultSocket);
        }

        SSLSocket result = (SSLSocket) getFactory(socket.getInetAddress())
                .createSocket(socket, inputStream, autoClose);
        return new HdivSSLSocket(result);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // The factory is chosen from the host argument, not from the address the plain socket is
        // connected to.
        SSLSocket result = (SSLSocket) getFactory(host).createSocket(socket, host, port, autoClose);
        return new HdivSSLSocket(result);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        SSLSocket result = (SSLSocket) getFactory(host).createSocket(host, port);
        return new HdivSSLSocket(result);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException,
            UnknownHostException {
        SSLSocket result = (SSLSocket) getFactory(host).createSocket(host, port, localAddress, localPort);
        return new HdivSSLSocket(result);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        SSLSocket result = (SSLSocket) getFactory(host).createSocket(host, port);
        return new HdivSSLSocket(result);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localHost,
                               int localPort) throws IOException {
        SSLSocket result = (SSLSocket) getFactory(address).createSocket(address, port, localHost, localPort);
        return new HdivSSLSocket(result);
    }

    @Override
    public Socket createSocket() throws IOException {
        return new HdivUnconnectedSSLSocket(this, trustedFactory.createSocket(), defaultFactory.createSocket());
    }

    public boolean isTrusted(SSLAddress address) {
        boolean trusted = environment.getHostConfiguration(address).isTrustedHost();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Is {} trusted? {}", address, trusted);
        }
        return trusted;
    }

    public boolean isTrusted(InetSocketAddress address) {
        return isTrusted(SSLAddress.fromInetSocketAddress(address));
    }

    /**
     * An address whose configuration reports isTrustedHost true gets trustedFactory, and any other
     * address gets defaultFactory.
     */
    private SSLSocketFactory getFactory(SSLAddress address) {
        return isTrusted(address) ? trustedFactory : defaultFactory;
    }

    private SSLSocketFactory getFactory(String host) {
        return getFactory(SSLAddress.fromString(host));
    }

    private SSLSocketFactory getFactory(InetAddress address) {
        return getFactory(SSLAddress.fromInetAddress(address));
    }
}
