/*
 * Extends HdivURLConnection with HTTP-specific calls: request method, response code and message,
 * redirect following, disconnect and last-modified time.
 */
package org.velriren.ee.commons.ssl;

import java.io.IOException;
import java.net.ProtocolException;

public interface HdivHttpConnection extends HdivURLConnection {

    void setRequestMethod(String method) throws ProtocolException;

    int getResponseCode() throws IOException;

    String getResponseMessage() throws IOException;

    void disconnect();

    void setInstanceFollowRedirects(boolean followRedirects);

    long getLastModified();
}
