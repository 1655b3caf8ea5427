/*
 * Presents one SSLSocket that, until connect is called, stands in front of two prepared sockets,
 * one passed in as trusted and one as untrusted. After connect it forwards every call to whichever
 * of the two the factory chose for the endpoint. Configuration calls made before connect go to
 * both candidates through perform, so the chosen one already carries the same options, and the
 * trusted socket's answer is what callers see. A bind request is recorded rather than performed
 * and is replayed on the chosen socket during connect. Most overrides are one-line anonymous
 * operations routed through perform, performIO or performSocket, which differ only in which
 * checked exception they hand back unwrapped.
 */
package org.velriren.ee.commons.ssl.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.velriren.ee.commons.ssl.HdivSSLSocketFactory;

@SuppressWarnings("all")
public class HdivUnconnectedSSLSocket extends SSLSocket {

    private static final Logger log = LoggerFactory.getLogger(HdivUnconnectedSSLSocket.class);
    
    /**
     * Consulted only in selectSocket, through isTrusted, to decide which candidate serves a given
     * endpoint.
     */
    private final HdivSSLSocketFactory socketFactory;
    /**
     * Both candidate fields are assigned once in the constructor and never replaced; only
     * selectedSocket changes afterwards.
     */
    private final HdivSSLSocket trustedSocket;
    private final HdivSSLSocket untrustedSocket;
    /**
     * Null until the first connect, and its nullness is the single switch in perform between
     * fan-out to both candidates and forwarding to one. It is assigned from selectSocket before
     * the inner connect runs, so if that connect throws, the socket stays selected and later calls
     * go only to it.
     */
    private SSLSocket selectedSocket;
    /**
     * Set by bind and read in selectSocket; together with bindAddress it lets a bind made before
     * connect reach only the socket that is finally used.
     */
    private boolean bindRequested = false;
    private SocketAddress bindAddress = null;

    /**
     * Each raw socket is wrapped in an HdivSSLSocket here, so every operation below works on the
     * wrappers, not on the sockets passed in.
     */
    public HdivUnconnectedSSLSocket(HdivSSLSocketFactory socketFactory,
            Socket trustedSocket,
            Socket untrustedSocket) {
        this.socketFactory = socketFactory;
        this.trustedSocket = new HdivSSLSocket(trustedSocket);
        this.untrustedSocket = new HdivSSLSocket(untrustedSocket);
    }
    
    /**
     * A single socket call packaged as an object, so that perform can run it against one or both
     * candidates.
     */
    interface SocketOperation<E> {
            E execute(SSLSocket socket) throws IOException;
    }
    
    /**
     * Adapts void socket calls to SocketOperation by returning null, letting setters share the
     * same dispatch as getters.
     */
    abstract class NoResultSocketOperation implements SocketOperation<Void> {
        abstract void executeNoResult(SSLSocket socket) throws IOException;

        @Override
        public Void execute(SSLSocket socket) throws IOException {
            executeNoResult(socket);
            return null;
        }
    }
    
    // Until connected, operations are applied to both sockets and the trusted socket's result is returned
    private <E> E perform(SocketOperation<E> operation) {
        try {
            // After connect there is exactly one call, on the chosen socket, and no further
            // fan-out.
            if (selectedSocket != null) {
                return operation.execute(selectedSocket);                
            } else {
                // The untrusted socket runs first and its result is discarded; if it throws, the
                // trusted socket is never reached, and the two may be left with different
                // settings.
                operation.execute(untrustedSocket);
                return operation.execute(trustedSocket);
            }
        } catch (Exception e) {
            // Every exception, checked or unchecked, leaves perform wrapped in
            // UndeclaredThrowableException, which lets overrides that declare no checked
            // exceptions use it; the two callers below unwrap the kinds they are allowed to throw.
            throw new UndeclaredThrowableException(e);
        }
    }
    
    /**
     * Used by overrides declared to throw IOException; an IOException from the inner socket,
     * SocketException included since it is a subclass, is rethrown as itself.
     */
    private <E> E performIO(SocketOperation<E> operation) throws IOException {
        try {
            return perform(operation);
        } catch (UndeclaredThrowableException e) {
            if(e.getUndeclaredThrowable() instanceof IOException) {
            	throw (IOException) e.getUndeclaredThrowable();
            } else {
            	// Anything that is not an IOException, including runtime exceptions raised inside
            	// the operation, reaches the caller still wrapped.
            	throw e;
            }
        }
    }
    
    /**
     * Used by overrides declared to throw only SocketException; other IOExceptions cannot be
     * rethrown under that signature and so stay inside the wrapper.
     */
    private <E> E performSocket(SocketOperation<E> operation) throws SocketException {
        try {
            return perform(operation);
        } catch (UndeclaredThrowableException e) {
            if(e.getUndeclaredThrowable() instanceof SocketException) {
            	throw (SocketException) e.getUndeclaredThrowable();
            } else {
            	throw e;
            }
        }
    }
            
    /**
     * Picks the candidate for an endpoint and applies any pending bind to it, without storing the
     * choice; the connect methods assign the return value to selectedSocket.
     */
    private SSLSocket selectSocket(SocketAddress address) throws IOException {
        SSLSocket socket;

        if (address instanceof InetSocketAddress) {
            InetSocketAddress inetSocketAddress = (InetSocketAddress) address;
            // For example, an InetSocketAddress the factory reports as trusted yields
            // trustedSocket, and any other InetSocketAddress yields untrustedSocket.
            socket = socketFactory.isTrusted(inetSocketAddress)
                    ? trustedSocket
                    : untrustedSocket;
        } else {
            // The guard skips building the log arguments when debug output is off.
            if (log.isDebugEnabled()) {
                log.debug("Address of type {} not supported, it will be validated by default", address.getClass());
            }
            // Default to the safer option of having validation in place if
            // the type of address is not currently supported.
            socket = untrustedSocket;
        }

        if (bindRequested) {
            // The recorded address is bound only now, on the chosen socket, so the unused
            // candidate is never bound; an IOException here propagates before selectedSocket is
            // assigned.
            socket.bind(bindAddress);
        }

        return socket;
    }

    /**
     * Each connect call reselects, so a second call replaces selectedSocket with the choice for
     * the new endpoint before the inner connect runs.
     */
    @Override
    public void connect(SocketAddress endpoint) throws IOException {
        selectedSocket = selectSocket(endpoint);
        selectedSocket.connect(endpoint);
    }

    /**
     * Makes the same selection as the single-argument form and passes the timeout unchanged to the
     * chosen socket's connect.
     */
    @Override
    public void connect(SocketAddress endpoint, int timeout) throws IOException {
        selectedSocket = selectSocket(endpoint);
        selectedSocket.connect(endpoint, timeout);
    }

    /**
     * Binds nothing yet and throws nothing; the address, possibly null, is kept until connect so
     * that only the selected socket is bound. Calling bind twice keeps only the last address.
     */
    @Override
    public void bind(final SocketAddress bindpoint) {
        this.bindRequested = true;
        this.bindAddress = bindpoint;
    }

    /**
     * Before connect, both candidates are asked and only the trusted socket's handshake session is
     * returned.
     */
    @Override
    public SSLSession getHandshakeSession() {
        return perform(new SocketOperation<SSLSession>() {
            @Override
            public SSLSession execute(SSLSocket socket) {
                return socket.getHandshakeSession();
            }
        });
    }

    @Override
    public SSLParameters getSSLParameters() {
        return perform(new SocketOperation<SSLParameters>() {
            @Override
            public SSLParameters execute(SSLSocket socket) {
                return socket.getSSLParameters();
            }
        });
    }

    @Override
    public void setSSLParameters(final SSLParameters params) {
        // Setters like this one must be called before connect to affect both candidates;
        // afterwards only the selected socket changes.
        perform(new NoResultSocketOperation() {
            @Override
            void executeNoResult(SSLSocket socket) {
                socket.setSSLParameters(params);
            }
        });
    }

    /**
     * Address getters report the trusted socket until connect, whichever endpoint will later be
     * used.
     */
    @Override
    public InetAddress getInetAddress() {
        return perform(new SocketOperation<InetAddress>() {
            @Override
            public InetAddress execute(SSLSocket socket) {
                return socket.getInetAddress();
            }
        });
    }

    @Override
    public InetAddress getLocalAddress() {
        return perform(new SocketOperation<InetAddress>() {
            @Override
            public InetAddress execute(SSLSocket socket) {
                return socket.getLocalAddress();
            }
        });
    }


    @Override
    public int getPort() {
        // The int result travels boxed as an Integer through perform and is unboxed on return.
        return perform(new SocketOperation<Integer>() {
            @Override
            public Integer execute(SSLSocket socket) {
                return socket.getPort();
            }
        });
    }

    @Override
    public int getLocalPort() {
        return perform(new SocketOperation<Integer>() {
            @Override
            public Integer execute(SSLSocket socket) {
                return socket.getLocalPort();
            }
        });
    }

    @Override
    public SocketAddress getRemoteSocketAddress() {
        return perform(new SocketOperation<SocketAddress>() {
            @Override
            public SocketAddress execute(SSLSocket socket) {
                return socket.getRemoteSocketAddress();
            }
        });
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        return perform(new SocketOperation<SocketAddress>() {
            @Override
            public SocketAddress execute(SSLSocket socket) {
                return socket.getLocalSocketAddress();
            }
        });
    }

    @Override
    public SocketChannel getChannel() {
        return perform(new SocketOperation<SocketChannel>() {
            @Override
            public SocketChannel execute(SSLSocket socket) {
                return socket.getChannel();
            }
        });
    }

    
    /**
     * Called before connect, this obtains streams from both candidates and returns the trusted
     * socket's stream; after connect it returns the selected socket's stream.
     */
    @Override
    public InputStream getInputStream() throws IOException {
        return performIO(new SocketOperation<InputStream>() {
            @Override
            public InputStream execute(SSLSocket socket) throws IOException {
                return socket.getInputStream();
            }
        });
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return performIO(new SocketOperation<OutputStream>() {
            @Override
            public OutputStream execute(SSLSocket socket) throws IOException {
                return socket.getOutputStream();
            }
        });
    }

    /**
     * Socket-option methods use performSocket because their signatures allow only SocketException
     * to escape as a checked exception.
     */
    @Override
    public boolean getTcpNoDelay() throws SocketException {
        return performSocket(new SocketOperation<Boolean>() {
            @Override
            public Boolean execute(SSLSocket socket) throws SocketException {
                return socket.getTcpNoDelay();
            }
        });
    }
    
    /**
     * Uses performIO because sendUrgentData may throw any IOException.
     */
    @Override
    public void sendUrgentData(final int value) throws IOException {
        performIO(new NoResultSocketOperation() {
            @Override
            void executeNoResult(SSLSocket socket) throws IOException {
                socket.sendUrgentData(value);
            }
        });
    }
    
    @Override
    public void setTcpNoDelay(final boolean on) throws SocketException {
        performSocket(new NoResultSocketOperation() {
            @Override
            void executeNoResult(SSLSocket socket) throws SocketException {
                socket.setTcpNoDelay(on);
            }
        });
    }

    @Override
    public void setSoLinger(final boolean on, final int linger) throws SocketException {
        performSocket(new NoResultSocketOperation() {
            @Override
            void executeNoResult(SSLSocket socket) throws SocketException {
                socket.setSoLinger(on, linger);
            }
        });
    }

    @Override
    public int getSoLinger() throws SocketException {
        return performSocket(new SocketOperation<Integer>() {
            @Override
            public Integer execute(SSLSocket socket) throws SocketException {
                return socket.getSoLinger();
            }
        });
    }

    @Override
    public void setOOBInline(final boolean on) throws SocketException {
        performSocket(new NoResultSocketOperation() {
            @Override
            void executeNoResult(SSLSocket socket) throws SocketException {
                socket.setOOBInline(on);
            }
        });
    }

    @Override
    public boolean getOOBInline() throws SocketException {
        return performSocket(new SocketOperation<Boolean>() {
            @Override
            public Boolean execute(SSLSocket socket) throws SocketException {
                return socket.getOOBInline();
            }
        });
    }

    /**
     * synchronized locks this wrapper, so the methods marked this way (timeout, buffer sizes and
     * close) are serialized against each other, but not against unsynchronized methods. For
     * example, setSoTimeout(5000) before connect sets 5000 on the untrusted socket and then on the
     * trusted one; after connect it sets it only on the selected one.
     */
    @Override
    public synchronized void setSoTimeout(final int timeout) throws SocketException {
        performSocket(new NoResultSocketOperation() {
            @Override
            void executeNoResult(SSLSocket socket) throws SocketException {
                socket.setSoTimeout(timeout);
            }
        });
    }

    @Override
    public synchronized int getSoTimeout() throws SocketException {
        return performSocket(new SocketOperation<Integer>() {
            @Override
            public Integer execute(SSLSocket socket) throws SocketException {
                return socket.getSoTimeout();
            }
        });
    }

    @Override
    public synchronized void setSendBufferSize(final int size) throws SocketException {
        performSocket(new NoResultSocketOperation() {
            @Override
            void executeNoResult(SSLSocket socket) throws SocketException {
                socket.setSendBufferSize(size);
                
            }
        });
    }

    @Override
    public synchronized int getSendBufferSize() throws SocketException {
        return performSocket(new SocketOperation<Integer>() {
            @Override
            public Integer execute(SSLSocket socket) throws SocketException {
                return socket.getSendBufferSize();
            }
        });
    }

    @Override
    public synchronized void setReceiveBufferSize(final int size) throws SocketException {
        performSocket(new NoResultSocketOperation() {
            @Override
            void executeNoResult(SSLSocket socket) throws SocketException {
                socket.setReceiveBufferSize(size);
                
            }
        });
    }

    @Override
    public synchronized int getReceiveBufferSize() throws SocketException {
        return performSocket(new SocketOperation<Integer>() {
            @Override
            public Integer execute(SSLSocket socket) throws SocketException {
                return socket.getReceiveBufferSize();
            }
        });
    }

    @Override
    public void setKeepAlive(final boolean on) throws SocketException {
        performSocket(new NoResultSocketOperation() {
            @Override
            void executeNoResult(SSLSocket socket) throws SocketException {
                socket.setKeepAlive(on);
            }
        });
    }

    @Override
    public boolean getKeepAlive() throws SocketException {
        return performSocket(new SocketOperation<Boolean>() {
            @Override
            public Boolean execute(SSLSocket socket) throws SocketException {
                return socket.getKeepAlive();
            }
        });
    }

    @Override
    public void setTrafficClass(final int value) throws SocketException {
        performSocket(new NoResultSocketOperation() {
            @Override
            void executeNoResult(SSLSocket socket) throws SocketException {
                socket.setTrafficClass(value);
            }
        });
    }

    @Override
    public int getTrafficClass() throws SocketException {
        return performSocket(new SocketOperation<Integer>() {
            @Override
            public Integer execute(SSLSocket socket) throws SocketException {
                return socket.getTrafficClass();
            }
        });
    }

    @Override
    public void setReuseAddress(final boolean on) throws SocketException {
        performSocket(new NoResultSocketOperation() {
            @Override
            void executeNoResult(SSLSocket socket) throws SocketException {
                socket.setReuseAddress(on);
            }
        });
    }

    @Override
    public boolean getReuseAddress() throws SocketException {
        return performSocket(new SocketOperation<Boolean>() {
            @Override
            public Boolean execute(SSLSocket socket) throws SocketException {
                return socket.getReuseAddress();
            }
        });
    }

    @Override
    public synchronized void close() throws IOException {
        // Before connect this closes the untrusted socket and then the trusted one; if the first
        // close throws, the trusted socket stays open and the IOException reaches the caller.
        performIO(new NoResultSocketOperation() {
            @Override
            void executeNoResult(SSLSocket socket) throws IOException {
                socket.close();
            }
        });
    }

    /**
     * Shutdowns follow the same pattern: both candidates before connect, the selected one after.
     */
    @Override
    public void shutdownInput() throws IOException {
        performIO(new NoResultSocketOperation() {
            @Override
            void executeNoResult(SSLSocket socket) throws IOException {
                socket.shutdownInput();
            }
        });
    }

    @Override
    public void shutdownOutput() throws IOException {
        performIO(new NoResultSocketOperation() {
            @Override
            void executeNoResult(SSLSocket socket) throws IOException {
                socket.shutdownOutput();
            }
        });
    }

    /**
     * Before connect this reports the trusted socket's state; after connect, the selected
     * socket's.
     */
    @Override
    public boolean isConnected() {
        return perform(new SocketOperation<Boolean>() {
            @Override
            public Boolean execute(SSLSocket socket) {
                return socket.isConnected();
            }
        });
    }

    @Override
    public boolean isBound() {
        return perform(new SocketOperation<Boolean>() {
            @Override
            public Boolean execute(SSLSocket socket) {
                return socket.isBound();
            }
        });
    }

    @Override
    public boolean isClosed() {
        return perform(new SocketOperation<Boolean>() {
            @Override
            public Boolean execute(SSLSocket socket) {
                return socket.isClosed();
            }
        });
    }

    @Override
    public boolean isInputShutdown() {
        return perform(new SocketOperation<Boolean>() {
            @Override
            public Boolean execute(SSLSocket socket) {
                return socket.isInputShutdown();
            }
        });
    }

    @Override
    public boolean isOutputShutdown() {
        return perform(new SocketOperation<Boolean>() {
            @Override
            public Boolean execute(SSLSocket socket) {
                return socket.isOutputShutdown();
            }
        });
    }

    @Override
    public void setPerformancePreferences(final int connectionTime, final int latency, final int bandwidth) {
        perform(new NoResultSocketOperation() {
            @Override
            void executeNoResult(SSLSocket socket) {
                socket.setPerformancePreferences(connectionTime, latency, bandwidth);
            }
        });
    }

    /**
     * Cipher and protocol lists are read from the trusted socket until connect; the untrusted
     * socket's arrays are fetched and dropped.
     */
    @Override
    public String[] getSupportedCipherSuites() {
        return perform(new SocketOperation<String[]>() {
            @Override
            public String[] execute(SSLSocket socket) {
                return socket.getSupportedCipherSuites();
            }
        });
    }

    @Override
    public String[] getEnabledCipherSuites() {
        return perform(new SocketOperation<String[]>() {
            @Override
            public String[] execute(SSLSocket socket) {
                return socket.getEnabledCipherSuites();
            }
        });
    }

    /**
     * The same array reference is passed to both candidates before connect.
     */
    @Override
    public void setEnabledCipherSuites(final String[] suites) {
        perform(new NoResultSocketOperation() {
            @Override
            void executeNoResult(SSLSocket socket) {
                socket.setEnabledCipherSuites(suites);
            }
        });
    }

    @Override
    public String[] getSupportedProtocols() {
        return perform(new SocketOperation<String[]>() {
            @Override
            public String[] execute(SSLSocket socket) {
                return socket.getSupportedProtocols();
            }
        });
    }

    @Override
    public String[] getEnabledProtocols() {
        return perform(new SocketOperation<String[]>() {
            @Override
            public String[] execute(SSLSocket socket) {
                return socket.getEnabledProtocols();
            }
        });
    }

    @Override
    public void setEnabledProtocols(final String[] protocols) {
        perform(new NoResultSocketOperation() {
            @Override
            void executeNoResult(SSLSocket socket) {
                socket.setEnabledProtocols(protocols);
            }
        });
    }

    /**
     * Before connect this asks both candidates for a session, even though only one will later
     * serve the connection, since selection happens only in connect.
     */
    @Override
    public SSLSession getSession() {
        return perform(new SocketOperation<SSLSession>() {
            @Override
            public SSLSession execute(SSLSocket socket) {
                return socket.getSession();
            }
        });
    }

    /**
     * A listener added before connect is registered on both candidates, so it stays registered on
     * whichever one is selected; removal likewise goes to both until connect.
     */
    @Override
    public void addHandshakeCompletedListener(final HandshakeCompletedListener listener) {
        perform(new NoResultSocketOperation() {
            @Override
            void executeNoResult(SSLSocket socket) {
                socket.addHandshakeCompletedListener(listener);
            }
        });
    }

    @Override
    public void removeHandshakeCompletedListener(final HandshakeCompletedListener listener) {
        perform(new NoResultSocketOperation() {
            @Override
            void executeNoResult(SSLSocket socket) {
                socket.removeHandshakeCompletedListener(listener);
            }
        });
    }

    /**
     * Before connect, a handshake is attempted on the untrusted socket first and then on the
     * trusted one; once a socket is selected, only it handshakes.
     */
    @Override
    public void startHandshake() throws IOException {
        performIO(new NoResultSocketOperation() {
            @Override
            void executeNoResult(SSLSocket socket) throws IOException {
                socket.startHandshake();
            }
        });
    }
    
    /**
     * Client mode and the authentication flags below follow the same rule: set on both candidates
     * before connect, so the selected one inherits them.
     */
    @Override
    public void setUseClientMode(final boolean mode) {
        perform(new NoResultSocketOperation() {
            @Override
            void executeNoResult(SSLSocket socket) {
                socket.setUseClientMode(mode);
            }
        });
    }

    @Override
    public boolean getUseClientMode() {
        return perform(new SocketOperation<Boolean>() {
            @Override
            public Boolean execute(SSLSocket socket) {
                return socket.getUseClientMode();
            }
        });
    }

    @Override
    public void setNeedClientAuth(final boolean need) {
        perform(new NoResultSocketOperation() {
            @Override
            void executeNoResult(SSLSocket socket) {
                socket.setNeedClientAuth(need);
            }
        });
    }

    @Override
    public boolean getNeedClientAuth() {
        return perform(new SocketOperation<Boolean>() {
            @Override
            public Boolean execute(SSLSocket socket) {
                return socket.getNeedClientAuth();
            }
        });
    }

    @Override
    public void setWantClientAuth(final boolean want) {
        perform(new NoResultSocketOperation() {
            @Override
            void executeNoResult(SSLSocket socket) {
                socket.setWantClientAuth(want);
            }
        });
    }

    @Override
    public boolean getWantClientAuth() {
        return perform(new SocketOperation<Boolean>() {
            @Override
            public Boolean execute(SSLSocket socket) {
                return socket.getWantClientAuth();
            }
        });
    }

    @Override
    public void setEnableSessionCreation(final boolean flag) {
        perform(new NoResultSocketOperation() {
            @Override
            void executeNoResult(SSLSocket socket) {
                socket.setEnableSessionCreation(flag);
            }
        });
    }

    /**
     * Reads come from the trusted socket until connect, then from the selected one.
     */
    @Override
    public boolean getEnableSessionCreation() {
        return perform(new SocketOperation<Boolean>() {
            @Override
            public Boolean execute(SSLSocket socket) {
                return socket.getEnableSessionCreation();
            }
        });
    }
}
