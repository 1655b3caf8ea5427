/*
 * Wraps an SSLSocket so that a listener obtained from SSLManager.INSTANCE hears of every connect
 * and close, while every other socket and TLS call is forwarded unchanged. The listener is created
 * per socket at construction. If the wrapped socket is already connected, the listener is told at
 * once; otherwise connect() tells it after the wrapped connect returns. The host name given to the
 * listener is the one the address was created with, never a reverse lookup. State queries such as
 * isConnected and isClosed are answered by the wrapped socket.
 */
package org.velriren.ee.commons.ssl.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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

import org.velriren.ee.commons.ssl.SSLManager;

/**
 * SSLSocket that forwards every call to the wrapped one and tells the {@link SSLManager}'s
 * {@link SSLSocketListener} when it connects (before any handshake, so the listener can set the
 * SNI host name and the protocols) and when it closes.
 */
public class HdivSSLSocket extends SSLSocket {

    /**
     * Every overridden call goes to this socket, so its state, not the inherited one, is what
     * callers see.
     */
    private final SSLSocket delegate;

    /**
     * One listener per wrapper. It receives the same delegate object in onConnect and onClose,
     * which lets it pair the two calls.
     */
    private final SSLSocketListener listener;

    /**
     * @param socket an {@link SSLSocket}, connected or not
     */
    public HdivSSLSocket(Socket socket) {
        // A plain, non-SSL Socket makes this cast fail with ClassCastException.
        this.delegate = (SSLSocket) socket;
        this.listener = SSLManager.INSTANCE.createSocketListener();
        // A socket handed over already connected never passes through connect() here, so it is
        // reported now. An unconnected one is reported later by connect().
        if (delegate.isConnected()) {
            listener.onConnect(hostString(delegate.getInetAddress()), delegate);
        }
    }

    /**
     * The name the address was created with, else its IP (no reverse lookup)
     */
    private static String hostString(InetAddress address) {
        // An address from InetAddress.getByName("example.com") prints "example.com/<ip>" and
        // yields "example.com".
        String text = address.toString();
        int slash = text.lastIndexOf('/');
        // One built from raw bytes prints "/<ip>", with the slash at index 0, so its IP text is
        // returned instead.
        return slash > 0 ? text.substring(0, slash) : address.getHostAddress();
    }

    @Override
    public void connect(SocketAddress endpoint) throws IOException {
        // Timeout 0 means no timeout, as in Socket.connect. Routing through the two-argument form
        // keeps the listener call in one place.
        connect(endpoint, 0);
    }

    @Override
    public void connect(SocketAddress endpoint, int timeout) throws IOException {
        // If the wrapped connect throws, the exception propagates and onConnect is never called.
        delegate.connect(endpoint, timeout);
        // getHostString() gives the name or literal the caller used, without a reverse lookup.
        // Endpoints of other SocketAddress types pass null.
        listener.onConnect(endpoint instanceof InetSocketAddress ? ((InetSocketAddress) endpoint).getHostString() : null, delegate);
    }

    @Override
    public synchronized void close() throws IOException {
        try {
            delegate.close();
        } finally {
            // In finally, so the listener is told even when closing the wrapped socket throws;
            // that exception still propagates afterwards. Every call reaches the listener,
            // repeated closes included.
            listener.onClose(delegate);
        }
    }

    @Override
    public String toString() {
        // Logs and error messages show the wrapped socket's own description.
        return delegate.toString();
    }

    @Override
    public void bind(SocketAddress bindpoint) throws IOException {
        // A socket bound here still connects through connect() above, so the listener is still
        // told.
        delegate.bind(bindpoint);
    }

    @Override
    public InetAddress getInetAddress() {
        return delegate.getInetAddress();
    }

    @Override
    public InetAddress getLocalAddress() {
        return delegate.getLocalAddress();
    }

    @Override
    public int getPort() {
        return delegate.getPort();
    }

    @Override
    public int getLocalPort() {
        return delegate.getLocalPort();
    }

    @Override
    public SocketAddress getRemoteSocketAddress() {
        return delegate.getRemoteSocketAddress();
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        return delegate.getLocalSocketAddress();
    }

    @Override
    public SocketChannel getChannel() {
        return delegate.getChannel();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // The streams belong to the wrapped socket, so reads and writes bypass this wrapper; only
        // connect and close are observed.
        return delegate.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return delegate.getOutputStream();
    }

    @Override
    public void setTcpNoDelay(boolean on) throws SocketException {
        delegate.setTcpNoDelay(on);
    }

    @Override
    public boolean getTcpNoDelay() throws SocketException {
        return delegate.getTcpNoDelay();
    }

    @Override
    public void setSoLinger(boolean on, int linger) throws SocketException {
        delegate.setSoLinger(on, linger);
    }

    @Override
    public int getSoLinger() throws SocketException {
        return delegate.getSoLinger();
    }

    @Override
    public void sendUrgentData(int data) throws IOException {
        delegate.sendUrgentData(data);
    }

    @Override
    public void setOOBInline(boolean on) throws SocketException {
        delegate.setOOBInline(on);
    }

    @Override
    public boolean getOOBInline() throws SocketException {
        return delegate.getOOBInline();
    }

    @Override
    public synchronized void setSoTimeout(int timeout) throws SocketException {
        // Synchronized on this wrapper, so these calls are serialized with close() and the other
        // synchronized methods of the same wrapper.
        delegate.setSoTimeout(timeout);
    }

    @Override
    public synchronized int getSoTimeout() throws SocketException {
        return delegate.getSoTimeout();
    }

    @Override
    public synchronized void setSendBufferSize(int size) throws SocketException {
        delegate.setSendBufferSize(size);
    }

    @Override
    public synchronized int getSendBufferSize() throws SocketException {
        return delegate.getSendBufferSize();
    }

    @Override
    public synchronized void setReceiveBufferSize(int size) throws SocketException {
        delegate.setReceiveBufferSize(size);
    }

    @Override
    public synchronized int getReceiveBufferSize() throws SocketException {
        return delegate.getReceiveBufferSize();
    }

    @Override
    public void setKeepAlive(boolean on) throws SocketException {
        delegate.setKeepAlive(on);
    }

    @Override
    public boolean getKeepAlive() throws SocketException {
        return delegate.getKeepAlive();
    }

    @Override
    public void setTrafficClass(int tc) throws SocketException {
        delegate.setTrafficClass(tc);
    }

    @Override
    public int getTrafficClass() throws SocketException {
        return delegate.getTrafficClass();
    }

    @Override
    public void setReuseAddress(boolean on) throws SocketException {
        delegate.setReuseAddress(on);
    }

    @Override
    public boolean getReuseAddress() throws SocketException {
        return delegate.getReuseAddress();
    }

    @Override
    public void shutdownInput() throws IOException {
        delegate.shutdownInput();
    }

    @Override
    public void shutdownOutput() throws IOException {
        delegate.shutdownOutput();
    }

    @Override
    public boolean isConnected() {
        return delegate.isConnected();
    }

    @Override
    public boolean isBound() {
        return delegate.isBound();
    }

    @Override
    public boolean isClosed() {
        return delegate.isClosed();
    }

    @Override
    public boolean isInputShutdown() {
        return delegate.isInputShutdown();
    }

    @Override
    public boolean isOutputShutdown() {
        return delegate.isOutputShutdown();
    }

    @Override
    public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
        delegate.setPerformancePreferences(connectionTime, latency, bandwidth);
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public String[] getEnabledCipherSuites() {
        return delegate.getEnabledCipherSuites();
    }

    @Override
    public void setEnabledCipherSuites(String[] suites) {
        // Suites and protocols set here before the handshake change what the wrapped socket
        // offers.
        delegate.setEnabledCipherSuites(suites);
    }

    @Override
    public String[] getSupportedProtocols() {
        return delegate.getSupportedProtocols();
    }

    @Override
    public String[] getEnabledProtocols() {
        return delegate.getEnabledProtocols();
    }

    @Override
    public void setEnabledProtocols(String[] protocols) {
        delegate.setEnabledProtocols(protocols);
    }

    @Override
    public SSLSession getSession() {
        // On an SSLSocket this starts the initial handshake and waits for it when none has
        // happened yet. onConnect has already run by then, because connect() reports before
        // returning.
        return delegate.getSession();
    }

    @Override
    public SSLSession getHandshakeSession() {
        return delegate.getHandshakeSession();
    }

    @Override
    public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
        delegate.addHandshakeCompletedListener(listener);
    }

    @Override
    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
        delegate.removeHandshakeCompletedListener(listener);
    }

    @Override
    public void startHandshake() throws IOException {
        // The handshake runs on the wrapped socket, after onConnect has had its turn to adjust it.
        delegate.startHandshake();
    }

    @Override
    public void setUseClientMode(boolean mode) {
        delegate.setUseClientMode(mode);
    }

    @Override
    public boolean getUseClientMode() {
        return delegate.getUseClientMode();
    }

    @Override
    public void setNeedClientAuth(boolean need) {
        delegate.setNeedClientAuth(need);
    }

    @Override
    public boolean getNeedClientAuth() {
        return delegate.getNeedClientAuth();
    }

    @Override
    public void setWantClientAuth(boolean want) {
        delegate.setWantClientAuth(want);
    }

    @Override
    public boolean getWantClientAuth() {
        return delegate.getWantClientAuth();
    }

    @Override
    public void setEnableSessionCreation(boolean flag) {
        delegate.setEnableSessionCreation(flag);
    }

    @Override
    public boolean getEnableSessionCreation() {
        return delegate.getEnableSessionCreation();
    }

    @Override
    public SSLParameters getSSLParameters() {
        return delegate.getSSLParameters();
    }

    @Override
    public void setSSLParameters(SSLParameters params) {
        // Non-null values in params override the wrapped socket's current settings, including
        // server names and protocols set on it during onConnect.
        delegate.setSSLParameters(params);
    }

    @Override
    public String getApplicationProtocol() {
        // The negotiated application protocol comes from the wrapped socket, since this wrapper
        // never handshakes itself.
        return delegate.getApplicationProtocol();
    }

    @Override
    public String getHandshakeApplicationProtocol() {
        return delegate.getHandshakeApplicationProtocol();
    }
}
