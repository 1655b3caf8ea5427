package org.velriren.ee.commons.analyzers.http;

import java.io.IOException;

import org.velriren.ee.commons.analyzers.Header;
import org.velriren.ee.commons.function.Function;

public interface ResponseCallbacks {

    /**
     * Removes a context property
     *
     * @param property
     */
    void removeRequestContext(String property);

    /**
     * Analyze the location prior sending a redirect if needed
     *
     * @param location
     * @throws IOException
     */
    String sendRedirect(String location) throws IOException;

    /**
     * Analyze the setting of a header if needed
     *
     * @param header header
     * @return header
     */
    public <T extends Header> T setHeader(T header);

    /**
     * Analyze the setting of a header if needed
     *
     * @param name  headerName
     * @param value headerValue
     * @return headerValue
     */
    public String setHeader(String name, String value);

    /**
     * Analyze the setting of a header if needed
     *
     * @param name  headerName
     * @param value headerValue
     * @return headerValue
     */
    public int setIntHeader(String name, int value);

    /**
     * Analyze the setting of a header if needed
     *
     * @param name  headerName
     * @param value headerValue
     * @return headerValue
     */
    public long setDateHeader(String name, long value);

    /**
     * Encodes a URL according to the redirect link-encoding setting.
     */
    String encodeUrl(String url);

    /**
     * Wraps a container URL encoder so this instance's own encoding runs before it.
     */
    Function<String, String> redirectURLEncoder(Function<String, String> function);

    /**
     * Enables CSP header rewriting for this instance. It applies only while the global CSP toggle
     * is on as well.
     */
    void fixCSPHeader(boolean b);


}
