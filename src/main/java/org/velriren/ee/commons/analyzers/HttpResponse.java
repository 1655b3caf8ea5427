/*
 * Defines the response operations analyzers use: reading status, content type and headers, writing
 * through a writer, redirecting, and passing buffered content to the real response.
 */
package org.velriren.ee.commons.analyzers;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.List;

import org.velriren.ee.commons.analyzers.http.HttpInfo;

public interface HttpResponse {

    String HDIV_WRITE_BEFORE = "HdivWriteBeforeClass";

    String getContentType();

    String getCharacterEncoding();

    String getContentEncoding();

    int getStatus();

    void header(String name, String value);

    String getHeader(String name);

    PrintWriter getWriter() throws IOException;

    String encodeRedirectUrl(String originalUrl);

    void sendRedirect(String newUrl) throws IOException;

    /**
     * The overloads take no content, a ResponseContent or a stream, and getByteArray exposes the
     * buffered bytes.
     */
    void writeToReal();

    boolean isCached();

    void writeToReal(ResponseContent content);

    void writeToReal(InputStream in);

    byte[] getByteArray();

    void setToolbarEnabled(boolean enabled);

    void fixCSPHeader(boolean state);

    List<HttpInfo>getHttpInfo();

    void allowCORS();


}
