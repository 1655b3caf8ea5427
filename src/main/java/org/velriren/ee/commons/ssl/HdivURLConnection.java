/*
 * Connection handed out by the SSL manager. It exposes the URLConnection calls the program needs
 * plus unwrap(), which reaches the underlying connection by type. Timeouts, request properties and
 * the doInput/doOutput flags belong before connect() or the first stream call.
 */
package org.velriren.ee.commons.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * A connection opened by the {@link SSLManager}
 */
public interface HdivURLConnection {

    /**
     * @return this connection or the connection it wraps, as the given type
     * @throws IllegalArgumentException if neither is of that type
     */
    <T> T unwrap(Class<T> iface);

    void connect() throws IOException;

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    /**
     * @return the error stream of an HTTP connection, null if none
     */
    InputStream getErrorStream();

    String getHeaderField(String field);

    String getContentEncoding();

    URL getURL();

    int getConnectTimeout();

    void setConnectTimeout(int timeout);

    void setReadTimeout(int timeout);

    void setRequestProperty(String key, String value);

    void addRequestProperty(String key, String value);

    void setDoOutput(boolean dooutput);

    void setDoInput(boolean doinput);
}
