/*
 * Wraps two connections to the same URL, a direct HTTPS one and one through a proxy, and exposes
 * them as a single HdivHttpConnection. Configuration setters are copied to both wrappers, so
 * either one is ready to use. connect tries HTTPS first and falls back to the proxy when HTTPS
 * throws. After that, every read goes to the connection that succeeded, which is stored in
 * instance. Reads that do not declare IOException connect through connectSilently, so a connect
 * failure reaches them as a RuntimeException.
 */
package org.velriren.ee.commons.ssl.conn;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.velriren.ee.commons.ssl.ConnectionSettings;
import org.velriren.ee.commons.ssl.HdivHttpConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection that uses HTTPS and falls back to the proxy connection when HTTPS fails.
 * 
 * 
 */
public class HdivHttpProxyConnection implements HdivHttpConnection {

    private static final Logger LOGGER = LoggerFactory.getLogger(HdivHttpProxyConnection.class);

    private final HdivHttpConnection con;

    private final HdivHttpConnection proxy;

    /**
     * The connection chosen by connect. It stays null until a connect attempt succeeds. It is
     * volatile so that a choice made on one thread is visible to readers on other threads.
     */
    private volatile HdivHttpConnection instance = null;

    /**
     * Builds a proxy-compatible connection.
     * 
     * @param url
     *            url
     * @param settings
     *            settings
     * @param https
     *            https connection
     * @param proxy
     *            http connection
     */
    public HdivHttpProxyConnection(URL url, ConnectionSettings settings, HttpsURLConnection https, HttpURLConnection proxy) {
        con = new HdivHttpConnectionImpl<HttpsURLConnection>(url, settings, https);
        this.proxy = new HdivHttpConnectionImpl<HttpURLConnection>(url, settings, proxy);
    }

    /**
     * Lets accessors without a throws clause connect first. Any IOException reaches the caller as
     * a RuntimeException.
     */
    private void connectSilently() {
        try {
            connect();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public <T> T unwrap(Class<T> iface) {
        // Asking for this wrapper's own type returns the wrapper itself. Otherwise the request
        // goes to the chosen connection, or to the HTTPS one before any connect has happened.
        if (iface.isInstance(this)) {
            return (T) (this);
        }

        if (instance != null) {
            return instance.unwrap(iface);
        }

        return con.unwrap(iface);
    }

    @Override
    public void connect() throws IOException {
        // The choice is made only once. Later calls, including the implicit ones made by every
        // accessor, reuse the connection that was already chosen.
        if (instance == null) {
            try {
                // Any Exception from the HTTPS attempt triggers the fallback, not just an
                // IOException.
                con.connect();
                instance = con;
            } catch (Exception e) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Failed to connect using HTTPS connection, falling back to the proxy", e);
                }

                // If the proxy also fails, its IOException propagates and instance stays null, so
                // the next call tries HTTPS again.
                proxy.connect();
                instance = proxy;
            }
        }

        if (instance == null) {
            throw new IOException("Error connecting via HTTPS or the proxy");
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        connect();
        return instance.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        connect();
        return instance.getOutputStream();
    }

    @Override
    public String getHeaderField(String field) {
        connectSilently();
        return instance.getHeaderField(field);
    }

    @Override
    public String getContentEncoding() {
        connectSilently();
        return instance.getContentEncoding();
    }

    @Override
    public int getResponseCode() throws IOException {
        connect();
        return instance.getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        connect();
        return instance.getResponseMessage();
    }

    @Override
    public long getLastModified() {
        connectSilently();
        return instance.getLastModified();
    }

    @Override
    public void disconnect() {
        // Both connections are disconnected whichever one was chosen, and failures are swallowed
        // so that the second disconnect always runs.
        try {
            con.disconnect();
        } catch (Exception e) {
            // ignore
        }

        try {
            proxy.disconnect();
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public URL getURL() {
        // Before a connection is chosen, URL and timeout are read from the HTTPS connection. This
        // avoids connecting just to read these values.
        if (instance == null) {
            return con.getURL();
        }

        return instance.getURL();
    }

    @Override
    public int getConnectTimeout() {
        if (instance == null) {
            return con.getConnectTimeout();
        }

        return instance.getConnectTimeout();
    }

    @Override
    public void setRequestProperty(String key, String value) {
        // Setters go to both connections and must be called before connect. Otherwise the
        // connection chosen later would lack the setting.
        con.setRequestProperty(key, value);
        proxy.setRequestProperty(key, value);
    }

    @Override
    public void addRequestProperty(String key, String value) {
        con.addRequestProperty(key, value);
        proxy.addRequestProperty(key, value);
    }

    @Override
    public void setConnectTimeout(int timeout) {
        con.setConnectTimeout(timeout);
        proxy.setConnectTimeout(timeout);
    }

    @Override
    public void setReadTimeout(int timeout) {
        con.setReadTimeout(timeout);
        proxy.setReadTimeout(timeout);
    }

    @Override
    public void setDoOutput(boolean dooutput) {
        con.setDoOutput(dooutput);
        proxy.setDoOutput(dooutput);
    }

    @Override
    public void setDoInput(boolean doinput) {
        con.setDoInput(doinput);
        proxy.setDoInput(doinput);
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        con.setRequestMethod(method);
        proxy.setRequestMethod(method);
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        con.setInstanceFollowRedirects(followRedirects);
        proxy.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public InputStream getErrorStream() {
        connectSilently();
        return instance.getErrorStream();
    }

}
