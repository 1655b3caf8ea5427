/*
 * Adapts a javax.servlet HttpServletRequest to the agent's request model. Almost every call is
 * forwarded to the wrapped request, and headers and cookies are copied into new maps where the
 * model wants maps. Only the request URI is copied into the inherited uri field, once, at
 * construction; every other value is read live. Session attributes use the servlet session, which
 * is created on write but never on read. Request attributes back the AttributesSource view.
 */
package org.velriren.ee.commons.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.velriren.ee.commons.analyzers.AbstractHttpRequest;
import org.velriren.ee.commons.analyzers.Session;
import org.velriren.ee.commons.app.model.AttributesSource;
import org.velriren.ee.commons.app.model.HttpRequestWrapper;

/**
 * The agent's view of a javax.servlet request. Request attributes hold the filter-executed flag,
 * so a forwarded or included request is not filtered twice.
 */
public class ServletRequestAdapter extends AbstractHttpRequest implements HttpRequestWrapper, AttributesSource {

    private final HttpServletRequest request;

    public ServletRequestAdapter(HttpServletRequest request) {
        this.request = request;
        // uri is a field of AbstractHttpRequest, filled once here rather than read from the
        // servlet request on each call.
        this.uri = request.getRequestURI();
    }

    @Override
    public String getContextPath() {
        return request.getContextPath();
    }

    @Override
    public String getMethod() {
        return request.getMethod();
    }

    @Override
    public String getHeader(String name) {
        return request.getHeader(name);
    }

    @Override
    public Map<String, String[]> getHeaders() {
        // A new map is built on every call. Each header name maps to all its values in the order
        // the container gives them, so two Accept lines give a two-element array.
        Map<String, String[]> headers = new HashMap<String, String[]>();
        for (String name : Collections.list(request.getHeaderNames())) {
            headers.put(name, Collections.list(request.getHeaders(name)).toArray(new String[0]));
        }
        return headers;
    }

    @Override
    public String getAbsoluteUri() {
        // The container rebuilds this from scheme, host, port and path; the query string is not
        // part of it.
        return request.getRequestURL().toString();
    }

    @Override
    public String getQueryString() {
        // Null when the request URL has no query part.
        return request.getQueryString();
    }

    @Override
    public String getServerName() {
        return request.getServerName();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return request.getInputStream();
    }

    @Override
    public Map<String, String> getCookies() {
        // The servlet API returns null, not an empty array, when the request carries no cookies.
        Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            // An empty immutable map is returned, so callers never get null and must not add to
            // it.
            return Collections.emptyMap();
        }
        Map<String, String> map = new HashMap<String, String>();
        // If two cookies share a name, the later one in the array wins, because put overwrites.
        for (Cookie cookie : cookies) {
            map.put(cookie.getName(), cookie.getValue());
        }
        return map;
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        // Returned directly from the servlet request rather than built here.
        return request.getParameterMap();
    }

    @Override
    public void removeParameter(String name) {
        // servlet parameters are read-only
    }

    @Override
    public boolean isUserInRole(String role) {
        return request.isUserInRole(role);
    }

    @Override
    public void setSessionAttribute(Session.SessionAttribute attribute, String value) {
        // getSession(true) creates a session when none exists, so every write leaves the request
        // with a session.
        request.getSession(true).setAttribute(attribute.getName(), value);
    }

    @Override
    public String getSessionAttribute(Session.SessionAttribute attribute) {
        // getSession(false) keeps a read from creating a session; without a session the result is
        // null.
        HttpSession session = request.getSession(false);
        // The cast relies on the value having been stored as a String, as setSessionAttribute
        // does.
        return session == null ? null : (String) session.getAttribute(attribute.getName());
    }

    @Override
    protected String getRemoteIp() {
        // This is the immediate peer's address, which behind a proxy is the proxy's.
        return request.getRemoteAddr();
    }

    @Override
    protected String getUserName() {
        // Null when the request is not authenticated.
        return request.getRemoteUser();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getNativeRequest() {
        // The caller picks T, so a wrong type fails with ClassCastException at the caller's
        // assignment, not here.
        return (T) request;
    }

    @Override
    public Object getAttribute(String key) {
        return request.getAttribute(key);
    }

    @Override
    public void setAttribute(String key, Object value) {
        request.setAttribute(key, value);
    }

    @Override
    public boolean hasAttribute(String key) {
        // Presence is tested through getAttribute, so a key whose value is null counts as absent.
        return request.getAttribute(key) != null;
    }
}
