/*
 * Adds the HTTP-specific operations of HdivHttpConnection to the generic URL connection wrapper.
 * Each one forwards the call unchanged to the wrapped HttpURLConnection, which is held in the con
 * field inherited from the parent. The constructor only hands url, settings and connection to the
 * parent, so this class keeps no state of its own.
 */
package org.velriren.ee.commons.ssl.conn;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

import org.velriren.ee.commons.ssl.ConnectionSettings;
import org.velriren.ee.commons.ssl.HdivHttpConnection;

/**
 * Base Http connection.
 * 
 * 
 * @param <C>
 *            Actual implementation of {@link HttpURLConnection}
 */
public class HdivHttpConnectionImpl<C extends HttpURLConnection> extends HdivURLConnectionImpl<C> implements HdivHttpConnection {

    /**
     * Builds a connection based on the given parameters.
     * 
     * @param url
     *            url
     * @param settings
     *            settings
     * @param con
     *            con
     */
    public HdivHttpConnectionImpl(URL url, ConnectionSettings settings, C con) {
        super(url, settings, con);
    }

    @Override
    public void disconnect() {
        ((HttpURLConnection) con).disconnect();

    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        ((HttpURLConnection) con).setRequestMethod(method);
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        ((HttpURLConnection) con).setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public int getResponseCode() throws IOException {
        // getResponseCode and getResponseMessage may send the request on the underlying
        // HttpURLConnection, which is why they can throw IOException.
        return ((HttpURLConnection) con).getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        return ((HttpURLConnection) con).getResponseMessage();
    }

    @Override
    public long getLastModified() {
        return ((HttpURLConnection) con).getLastModified();
    }

}
