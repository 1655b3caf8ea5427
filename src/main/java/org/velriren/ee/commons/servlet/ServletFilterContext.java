/*
 * Adapts one servlet request and response to the analyzers' FilterContext. The constructor wraps
 * both in adapters. The controller that the base class creates, or null, decides how next() runs
 * the chain. When the request is analysed, TaintingRequest records the parameter, header and path
 * values the application reads in this context's tainted objects. AnalyzedResponse routes headers
 * and redirects through the controller's callbacks. Once the adapter caches, it also keeps output,
 * declared length and flushes away from the real response. Errors from the chain are returned as a
 * rejected promise rather than thrown.
 */
package org.velriren.ee.commons.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.FilterChain;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.analyzers.Inputs;
import org.velriren.ee.commons.analyzers.http.AnalyzersController;
import org.velriren.ee.commons.analyzers.http.ByteArrayPrintWriter;
import org.velriren.ee.commons.analyzers.http.FilterContext;
import org.velriren.ee.commons.analyzers.http.RequestWrapperHelper;
import org.velriren.ee.commons.analyzers.http.ResponseCallbacks;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.function.Promise;
import org.velriren.ee.commons.function.Promises;
import org.velriren.ee.commons.threat.VulnerabilityOrigin;

/**
 * One request through the agent filter. next() runs the servlet chain: as it came when the
 * request is not analysed (no controller), else with a request that taints its inputs and a
 * response that reports headers and redirects to the analyzers and, when the response must be
 * cached, buffers the output.
 */
public class ServletFilterContext extends FilterContext<ServletRequestAdapter, ServletResponseAdapter, ServletFilterContext> {

    private final HttpServletRequest servletRequest;

    private final HttpServletResponse servletResponse;

    /**
     * The container's chain; next() hands it either the original objects or the wrappers.
     */
    private final FilterChain chain;

    public ServletFilterContext(HttpServletRequest servletRequest, HttpServletResponse servletResponse, FilterChain chain) {
        this.servletRequest = servletRequest;
        this.servletResponse = servletResponse;
        this.chain = chain;
        request(new ServletRequestAdapter(servletRequest));
        response(new ServletResponseAdapter(servletResponse, this));
    }

    @Override
    protected AnalyzersController createController() {
        return AnalyzersController.start(this);
    }

    /**
     * The controller serves as the response callbacks; it is null when the request is not
     * analysed, as next() treats it.
     */
    ResponseCallbacks callbacks() {
        return controller;
    }

    @Override
    public Promise<Void> next() {
        try {
            // With no controller, the application gets the original request and response,
            // untouched.
            if (controller == null) {
                chain.doFilter(servletRequest, servletResponse);
            } else {
                // Caching is switched on before the chain runs, so the wrapped response writes
                // into the buffer from its first byte.
                if (shouldResponseBeCached || isContentRequired()) {
                    response.cache();
                }
                // The wrapper records values in this context's tainted objects, so reads made
                // anywhere down the chain are tracked for this request.
                chain.doFilter(new TaintingRequest(servletRequest, taintedObjects), new AnalyzedResponse(servletResponse, response, controller));
            }
            // Resolved only after the whole chain has returned.
            return Promises.resolved();
        } catch (Throwable e) {
            // Any failure, Error included, becomes a rejected promise, which AgentFilter rethrows
            // after the pipeline finishes.
            return Promises.rejected(e);
        }
    }

    /**
     * Request inputs read by the application become tainted values of the thread's data flow, each
     * origin (parameters, headers, path) only while its input is switched on (Inputs).
     */
    static class TaintingRequest extends HttpServletRequestWrapper {

        /**
         * Receives each tainted parameter value; the helper is built on the same object.
         */
        private final TaintedObjects taintedObjects;

        private final RequestWrapperHelper helper;

        TaintingRequest(HttpServletRequest request, TaintedObjects taintedObjects) {
            super(request);
            this.taintedObjects = taintedObjects;
            this.helper = new RequestWrapperHelper(taintedObjects);
        }

        @Override
        public String getParameter(String name) {
            return taint(name, super.getParameter(name));
        }

        @Override
        public String[] getParameterValues(String name) {
            // Each value is tainted under the same parameter name, and the array itself is
            // returned unchanged.
            String[] values = super.getParameterValues(name);
            if (values != null) {
                for (String value : values) {
                    taint(name, value);
                }
            }
            return values;
        }

        private String taint(String name, String value) {
            // Null values are skipped; the value is returned as read either way.
            if (value != null && Inputs.shouldTaint(VulnerabilityOriginType.PARAMETER)) {
                taintedObjects.addCharSequence(name, value, VulnerabilityOrigin.REQUEST, VulnerabilityOriginType.PARAMETER);
            }
            return value;
        }

        @Override
        public Enumeration<String> getParameterNames() {
            // The names are first read into a list because the helper takes a list; with tainting
            // off, the original enumeration is returned.
            return Inputs.shouldTaint(VulnerabilityOriginType.PARAMETER) ? helper.getParameterNames(Collections.list(super.getParameterNames()))
                    : super.getParameterNames();
        }

        @Override
        public String getHeader(String name) {
            // Every header method checks HEADER on each call, so switching that input changes the
            // very next read.
            return Inputs.shouldTaint(VulnerabilityOriginType.HEADER) ? helper.getHeader(name, super.getHeader(name)) : super.getHeader(name);
        }

        @Override
        public Enumeration<String> getHeaders(String name) {
            return Inputs.shouldTaint(VulnerabilityOriginType.HEADER) ? helper.getHeaders(name, super.getHeaders(name)) : super.getHeaders(name);
        }

        @Override
        public Enumeration<String> getHeaderNames() {
            return Inputs.shouldTaint(VulnerabilityOriginType.HEADER) ? helper.getHeaderNames(super.getHeaderNames()) : super.getHeaderNames();
        }

        @Override
        public String getQueryString() {
            // The query string counts as parameter input, not header or path input.
            return Inputs.shouldTaint(VulnerabilityOriginType.PARAMETER) ? helper.getQueryString(super.getQueryString()) : super.getQueryString();
        }

        @Override
        public String getRequestURI() {
            // The URI and the path info both count as path-variable input.
            return Inputs.shouldTaint(VulnerabilityOriginType.PATH_VARIABLE) ? helper.getRequestURI(super.getRequestURI()) : super.getRequestURI();
        }

        @Override
        public String getPathInfo() {
            return Inputs.shouldTaint(VulnerabilityOriginType.PATH_VARIABLE) ? helper.getPathInfo(super.getPathInfo()) : super.getPathInfo();
        }

        @Override
        public void setAttribute(String name, Object o) {
            // The helper sees the attribute only under PATH_VARIABLE; the attribute is stored on
            // the wrapped request in every case.
            if (Inputs.shouldTaint(VulnerabilityOriginType.PATH_VARIABLE)) {
                helper.setAttribute(name, o);
            }
            super.setAttribute(name, o);
        }
    }

    /**
     * Headers and redirects pass through the analyzers; with a cached adapter the output stays in
     * memory until the filter writes it.
     */
    static class AnalyzedResponse extends HttpServletResponseWrapper {

        /**
         * Holds the buffer when caching; the writer, redirects and buffered output all go through
         * it.
         */
        private final ServletResponseAdapter adapter;

        private final ResponseCallbacks callbacks;

        AnalyzedResponse(HttpServletResponse response, ServletResponseAdapter adapter, ResponseCallbacks callbacks) {
            super(response);
            this.adapter = adapter;
            this.callbacks = callbacks;
        }

        @Override
        public void setHeader(String name, String value) {
            // The application's value is replaced by what the analyzers return, and only that
            // value reaches the real response.
            super.setHeader(name, callbacks.setHeader(name, value));
        }

        @Override
        public void addHeader(String name, String value) {
            // Added headers go through the same setHeader callback as set headers.
            super.addHeader(name, callbacks.setHeader(name, value));
        }

        @Override
        public void setIntHeader(String name, int value) {
            super.setIntHeader(name, callbacks.setIntHeader(name, value));
        }

        @Override
        public void setDateHeader(String name, long value) {
            super.setDateHeader(name, callbacks.setDateHeader(name, value));
        }

        @Override
        public void sendRedirect(String location) throws IOException {
            // The redirect goes to the adapter rather than the wrapped response, with the location
            // the analyzers return.
            adapter.sendRedirect(callbacks.sendRedirect(location));
        }

        @Override
        public PrintWriter getWriter() throws IOException {
            // The writer always comes from the adapter, cached or not.
            return adapter.getWriter();
        }

        @Override
        public ServletOutputStream getOutputStream() throws IOException {
            final ByteArrayPrintWriter buffer = adapter.getBuffer();
            // No buffer means no caching, so the real stream is used directly.
            if (buffer == null) {
                return super.getOutputStream();
            }
            return new ServletOutputStream() {

                @Override
                public void write(int b) {
                    buffer.write(b);
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    buffer.write(b, off, len);
                }

                @Override
                public boolean isReady() {
                    // Memory writes never block, so the stream is always ready.
                    return true;
                }

                @Override
                public void setWriteListener(WriteListener listener) {
                    // Non-blocking writes with a listener are not offered on the buffered stream.
                    throw new UnsupportedOperationException();
                }
            };
        }

        @Override
        public void setContentLength(int len) {
            // While cached, the application's declared length is not passed on, since the body is
            // still held in memory.
            if (!adapter.isCached()) {
                super.setContentLength(len);
            }
        }

        @Override
        public void setContentLengthLong(long len) {
            if (!adapter.isCached()) {
                super.setContentLengthLong(len);
            }
        }

        @Override
        public void flushBuffer() throws IOException {
            // Flushing would commit the real response's status and headers while the body is still
            // buffered, so it is skipped when cached.
            if (!adapter.isCached()) {
                super.flushBuffer();
            }
        }

        @Override
        public void resetBuffer() {
            // When cached, reset clears what was buffered in memory; otherwise it clears the
            // container's buffer.
            if (adapter.isCached()) {
                adapter.getBuffer().reset();
            } else {
                super.resetBuffer();
            }
        }
    }
}
