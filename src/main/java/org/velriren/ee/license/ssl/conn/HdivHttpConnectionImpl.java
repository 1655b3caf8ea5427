/*
 * Adapts a java.net.HttpURLConnection, or a subclass such as HttpsURLConnection, to
 * HdivHttpConnection by forwarding each HTTP-specific call to the wrapped connection unchanged.
 * The URL, settings and wrapped connection go to HdivURLConnectionImpl, whose connection field
 * these methods use. The type parameter C lets that field keep its concrete type.
 */
package org.velriren.ee.license.ssl.conn;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

import org.velriren.ee.license.ssl.ConnectionSettings;
import org.velriren.ee.license.ssl.HdivHttpConnection;

public class HdivHttpConnectionImpl<C extends HttpURLConnection> extends HdivURLConnectionImpl<C> implements HdivHttpConnection {

    /**
     * No checks are made here; all three arguments go straight to the superclass.
     */
    public HdivHttpConnectionImpl(URL url,
                                     ConnectionSettings settings,
                                     C connection) {
        super(url, settings, connection);
    }

    @Override
    public void disconnect() {
        connection.disconnect();
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        connection.setRequestMethod(method);
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        connection.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        return connection.getResponseMessage();
    }

    @Override
    public long getLastModified() {
        return connection.getLastModified();
    }
}
