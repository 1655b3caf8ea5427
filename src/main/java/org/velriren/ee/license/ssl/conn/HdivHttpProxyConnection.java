/*
 * Presents one HTTP connection that first tries a direct HTTPS connection and, if that fails,
 * falls back to a second connection through a proxy. Both underlying connections are wrapped in
 * HdivHttpConnectionImpl with the same URL and settings. Every setter is copied to both, so either
 * one is ready when connect picks it. The first read-side call (streams, headers or response code)
 * triggers connect, and from then on those calls go to whichever connection succeeded.
 */
package org.velriren.ee.license.ssl.conn;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import libl.org.slf4j.Logger;
import libl.org.slf4j.LoggerFactory;

import org.velriren.ee.license.ssl.ConnectionSettings;
import org.velriren.ee.license.ssl.HdivHttpConnection;

public class HdivHttpProxyConnection implements HdivHttpConnection {
    private static final Logger logger = LoggerFactory.getLogger(HdivHttpProxyConnection.class);
    private final HdivHttpConnection httpsConnection;
    private final HdivHttpConnection proxyConnection;
    /**
     * Null until connect succeeds, then fixed for the life of this object; volatile so other
     * threads see the chosen connection once it is set.
     */
    private volatile HdivHttpConnection activeConnection = null;

    public HdivHttpProxyConnection(URL url,
                                      ConnectionSettings settings,
                                      HttpsURLConnection httpsConnection,
                                      HttpURLConnection proxyConnection) {
        this.httpsConnection = new HdivHttpConnectionImpl<HttpsURLConnection>(url, settings, httpsConnection);
        this.proxyConnection = new HdivHttpConnectionImpl<HttpURLConnection>(url, settings, proxyConnection);
    }

    /**
     * Lets getters without a throws clause trigger connect, wrapping an IOException in an
     * unchecked RuntimeException.
     */
    private void ensureConnected() {
        try {
            connect();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T unwrap(Class<T> iface) {
        // Returns this object when it matches the requested type, otherwise the connected
        // delegate, and before connecting defers to the HTTPS connection.
        if (iface.isInstance(this))
            return (T) this;
        if (activeConnection != null)
            return activeConnection.unwrap(iface);
        return httpsConnection.unwrap(iface);
    }

    @Override
    public void connect() throws IOException {
        // Only the first successful call chooses a connection; later calls skip straight to the
        // check below.
        if (activeConnection == null) {
            try {
                httpsConnection.connect();
                activeConnection = httpsConnection;
            } catch (Exception e) {
                if (logger.isDebugEnabled())
                    logger.debug("Failed to connect using HTTPS connection, falling back to the proxy", e);
                // pass the connection via proxy
                proxyConnection.connect();
                activeConnection = proxyConnection;
            }
        }
        if (activeConnection == null)
            throw new IOException("Error connecting via HTTPS or the proxy");
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Opens the connection on first use; once a connection is chosen, connect does nothing
        // more.
        ensureConnected();
        return activeConnection.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        ensureConnected();
        return activeConnection.getOutputStream();
    }

    @Override
    public String getHeaderField(String name) {
        ensureConnected();
        return activeConnection.getHeaderField(name);
    }

    @Override
    public String getContentEncoding() {
        ensureConnected();
        return activeConnection.getContentEncoding();
    }

    @Override
    public int getResponseCode() throws IOException {
        ensureConnected();
        return activeConnection.getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        ensureConnected();
        return activeConnection.getResponseMessage();
    }

    @Override
    public long getLastModified() {
        ensureConnected();
        return activeConnection.getLastModified();
    }

    @Override
    public void disconnect() {
        // Both connections are closed, whichever one was used, and errors from either are
        // swallowed so that the second is still attempted.
        try {
            httpsConnection.disconnect();
        } catch (Exception e) {
        }
        try {
            proxyConnection.disconnect();
        } catch (Exception e) {
        }
    }

    @Override
    public URL getURL() {
        // Before connecting, this reports the HTTPS connection's value, as getConnectTimeout does
        // too.
        if (activeConnection == null)
            return httpsConnection.getURL();
        return activeConnection.getURL();
    }

    @Override
    public int getConnectTimeout() {
        if (activeConnection == null)
            return httpsConnection.getConnectTimeout();
        return activeConnection.getConnectTimeout();
    }

    @Override
    public void setRequestProperty(String name, String value) {
        // Setters go to both connections, so whichever one connect picks carries the same request
        // setup. Request properties and the method must be set before connect, since
        // HttpURLConnection refuses them once connected.
        httpsConnection.setRequestProperty(name, value);
        proxyConnection.setRequestProperty(name, value);
    }

    @Override
    public void addRequestProperty(String name, String value) {
        httpsConnection.addRequestProperty(name, value);
        proxyConnection.addRequestProperty(name, value);
    }

    @Override
    public void setConnectTimeout(int timeout) {
        httpsConnection.setConnectTimeout(timeout);
        proxyConnection.setConnectTimeout(timeout);
    }

    @Override
    public void setReadTimeout(int timeout) {
        httpsConnection.setReadTimeout(timeout);
        proxyConnection.setReadTimeout(timeout);
    }

    @Override
    public void setDoOutput(boolean doOutput) {
        httpsConnection.setDoOutput(doOutput);
        proxyConnection.setDoOutput(doOutput);
    }

    @Override
    public void setDoInput(boolean doInput) {
        httpsConnection.setDoInput(doInput);
        proxyConnection.setDoInput(doInput);
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        httpsConnection.setRequestMethod(method);
        proxyConnection.setRequestMethod(method);
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        httpsConnection.setInstanceFollowRedirects(followRedirects);
        proxyConnection.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public InputStream getErrorStream() {
        // Like the other reads, this may open the connection, and a connect failure surfaces here
        // as a RuntimeException.
        ensureConnected();
        return activeConnection.getErrorStream();
    }
}
