/*
 * Wraps any URLConnection behind the program's connection interface and forwards each call to it.
 * Only two calls answer differently. getURL() returns the URL passed in rather than the wrapped
 * connection's own. getErrorStream() exists only when the wrapped connection is an
 * HttpURLConnection. Subclasses reach the wrapped connection through the protected con field.
 */
package org.velriren.ee.commons.ssl.conn;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.velriren.ee.commons.ssl.ConnectionSettings;
import org.velriren.ee.commons.ssl.HdivURLConnection;

/**
 * Base connection: forwards every call to the wrapped {@link URLConnection}.
 * 
 * @param <C>
 *            Actual implementation of {@link URLConnection}
 */
public class HdivURLConnectionImpl<C extends URLConnection> implements HdivURLConnection {

    /**
     * The URL the connection was opened for (the wrapped one may have another handler)
     */
    private final URL url;

    /**
     * The wrapped connection; subclasses use it for calls this class does not forward.
     */
    protected final C con;

    /**
     * The settings were applied when the connection was opened
     */
    public HdivURLConnectionImpl(URL url, ConnectionSettings settings, C con) {
        // settings is not kept; only the URL and the connection are stored.
        this.url = url;
        this.con = con;
    }

    @Override
    public <T> T unwrap(Class<T> iface) {
        // The wrapper is tried first, so asking for a type it implements returns the wrapper, and
        // only other types reach the wrapped connection.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        if (iface.isInstance(con)) {
            return iface.cast(con);
        }
        // unwrap(HttpsURLConnection.class) on an HTTPS connection returns con, while a type
        // neither object has, such as String, ends here.
        throw new IllegalArgumentException(getClass().getName() + " cannot be unwrapped as " + iface.getName());
    }

    @Override
    public void connect() throws IOException {
        con.connect();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return con.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return con.getOutputStream();
    }

    @Override
    public InputStream getErrorStream() {
        // Connections such as file or jar URLs have no error stream, so null is returned for them.
        return con instanceof HttpURLConnection ? ((HttpURLConnection) con).getErrorStream() : null;
    }

    @Override
    public String getHeaderField(String field) {
        return con.getHeaderField(field);
    }

    @Override
    public String getContentEncoding() {
        return con.getContentEncoding();
    }

    @Override
    public URL getURL() {
        return url;
    }

    @Override
    public int getConnectTimeout() {
        return con.getConnectTimeout();
    }

    @Override
    public void setConnectTimeout(int timeout) {
        con.setConnectTimeout(timeout);
    }

    @Override
    public void setReadTimeout(int timeout) {
        con.setReadTimeout(timeout);
    }

    @Override
    public void setRequestProperty(String key, String value) {
        con.setRequestProperty(key, value);
    }

    @Override
    public void addRequestProperty(String key, String value) {
        con.addRequestProperty(key, value);
    }

    @Override
    public void setDoOutput(boolean dooutput) {
        con.setDoOutput(dooutput);
    }

    @Override
    public void setDoInput(boolean doinput) {
        con.setDoInput(doinput);
    }
}
