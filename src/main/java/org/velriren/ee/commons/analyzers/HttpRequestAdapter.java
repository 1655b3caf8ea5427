/*
 * Builds an HTTP request by hand from setters instead of from a live request, filling the values
 * that the inherited request base and HttpRequestWrapper read. Headers, session attributes and
 * parameters live in plain maps with one value per header name, and content type and length are
 * kept as headers. Changes to the URI, remote IP, forwarded address and user name reset the
 * inherited info field.
 */
package org.velriren.ee.commons.analyzers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.velriren.ee.commons.app.model.HttpRequestWrapper;

public class HttpRequestAdapter extends AbstractHttpRequest implements HttpRequestWrapper {

    private String contextPath;
    private String userName;
    private String remoteIp;
    private String method = "GET";
    private Map<String, String[]> parameterMap = Collections.emptyMap();
    /**
     * A HashMap, so header lookups are case-sensitive and addHeader replaces any earlier value for
     * the same name.
     */
    private final Map<String, String> headers = new HashMap<String, String>();
    private String queryString;
    private final Map<String, String> session = new HashMap<String, String>();
    private String serverName;
    private String absoluteUri;
    private InputStream in;
    private Object nativeRequest;

    /**
     * Starts with a Content-Length header of "0", so the length is defined before any body is set.
     */
    public HttpRequestAdapter() {
        setContentLength(0);
    }

    @Override
    public String getContextPath() {
        return contextPath;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    @Override
    public String getHeader(String name) {
        return headers.get(name);
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Writes the inherited uri field and clears info with it; setMethod, addHeader and
     * setParameterMap do not clear it.
     */
    public void setUri(String uri) {
        this.uri = uri;
        info = null;
    }

    @Override
    public Map<String, String[]> getHeaders() {
        // Builds a fresh map on each call, wrapping every stored value in a one-element array, so
        // changes to the result do not reach the adapter.
        Map<String, String[]> returned = new HashMap<String, String[]>();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            returned.put(header.getKey(), new String[] { header.getValue() });
        }
        return returned;
    }

    @Override
    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    @Override
    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    @Override
    protected String getRemoteIp() {
        return remoteIp;
    }

    public void setRemoteIp(String remoteIp) {
        this.remoteIp = remoteIp;
        info = null;
    }

    /**
     * The address is stored as the X-Forwarded-For header rather than in a separate field,
     * overwriting any header of that name.
     */
    public void setLocalIp(String localIp) {
        this.headers.put(HeaderType.X_FORWARDED_FOR.getHeader(), localIp);
        info = null;
    }

    public void setContentType(String contentType) {
        this.headers.put("Content-Type", contentType);
    }

    public void setContentLength(int contentLength) {
        this.headers.put("Content-Length", Integer.toString(contentLength));
    }

    /**
     * Always null; no encoding is tracked.
     */
    @Override
    public String getCharacterEncoding() {
        return null;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return in;
    }

    public void setInputStream(InputStream in) {
        this.in = in;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
        info = null;
    }

    /**
     * Always an empty, immutable map, whatever headers were added.
     */
    @Override
    public Map<String, String> getCookies() {
        return Collections.emptyMap();
    }

    /**
     * An immutable empty map until setParameterMap supplies one.
     */
    @Override
    public Map<String, String[]> getParameterMap() {
        return parameterMap;
    }

    public void setParameterMap(Map<String, String[]> parameters) {
        this.parameterMap = parameters;
    }

    /**
     * Session values are keyed by the attribute's name field in a map owned by this adapter.
     */
    @Override
    public void setSessionAttribute(Session.SessionAttribute attribute, String value) {
        session.put(attribute.name, value);
    }

    @Override
    public String getSessionAttribute(Session.SessionAttribute attribute) {
        return session.get(attribute.name);
    }

    /**
     * Case-sensitive prefix test: "image/png" and "text/css; charset=utf-8" give true, while
     * "text/html" and "Image/png" give false.
     */
    public static boolean isMediaContentType(String contentType) {
        if (contentType.startsWith("image/")) {
            return true;

        } else if (contentType.startsWith("text/css")) {
            return true;

        } else if (contentType.startsWith("text/javascript")) {
            return true;
        }
        return false;
    }

    @Override
    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    @Override
    public String getAbsoluteUri() {
        return absoluteUri;
    }

    public void setAbsoluteUri(String uri) {
        this.absoluteUri = uri;
    }

    /**
     * Does nothing, so the parameter map stays as it was set.
     */
    @Override
    public void removeParameter(String parameterName) {
    }

    /**
     * The cast is unchecked, so a wrong type argument fails with ClassCastException where the
     * caller assigns the result.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getNativeRequest() {
        return (T) nativeRequest;
    }

    public <T> void setNativeRequest(T request) {
        this.nativeRequest = request;
    }
}
