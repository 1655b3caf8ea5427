/*
 * Adapts a javax.servlet HttpServletResponse for the agent, passing content type, encoding, status
 * and headers straight through. cache() swaps the writer that getWriter() hands out for the
 * buffer's writer, so the application's text collects in memory. writeToReal() then empties that
 * buffer into the servlet response. A redirect discards whatever is buffered first. Output goes
 * out as bytes, and falls back to the response's writer when the container has already handed that
 * writer out.
 */
package org.velriren.ee.commons.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Collection;

import javax.servlet.http.HttpServletResponse;

import org.velriren.ee.commons.analyzers.http.BaseHttpResponseAdapter;
import org.velriren.ee.commons.analyzers.http.ByteArrayPrintWriter;
import org.velriren.ee.commons.analyzers.http.ResponseCallbacks;

/**
 * The agent's view of a javax.servlet response. Once cache() is called, the application's output
 * goes to an in-memory ByteArrayPrintWriter (whose writer checks XSS taint), and the filter copies
 * it to the real response at the end.
 */
public class ServletResponseAdapter extends BaseHttpResponseAdapter implements ByteArrayPrintWriter.ResponseAdapter {

    private final HttpServletResponse response;

    private final ServletFilterContext context;

    /**
     * Null until cache() is called; isCached, getWriter, sendRedirect, writeToReal and
     * getByteArray all branch on whether it is set.
     */
    private ByteArrayPrintWriter buffer;

    public ServletResponseAdapter(HttpServletResponse response, ServletFilterContext context) {
        this.response = response;
        this.context = context;
    }

    /**
     * Must be called before the application first calls getWriter(); a writer obtained earlier
     * writes straight to the servlet response and bypasses the buffer.
     */
    void cache() {
        buffer = new ByteArrayPrintWriter(this);
    }

    ByteArrayPrintWriter getBuffer() {
        return buffer;
    }

    @Override
    public String getContentType() {
        return response.getContentType();
    }

    @Override
    public void setContentType(String contentType) {
        response.setContentType(contentType);
    }

    @Override
    public String getCharacterEncoding() {
        return response.getCharacterEncoding();
    }

    @Override
    public void setCharacterEncoding(String encoding) {
        response.setCharacterEncoding(encoding);
    }

    @Override
    public int getStatus() {
        return response.getStatus();
    }

    @Override
    public void header(String name, String value) {
        // setHeader replaces any earlier value of the same name rather than adding a second one.
        response.setHeader(name, value);
    }

    @Override
    public String getHeader(String name) {
        return response.getHeader(name);
    }

    @Override
    protected Collection<String> getHeaderNames() {
        return response.getHeaderNames();
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        // While caching, the servlet response's own getWriter() is not called here, which leaves
        // its output stream free for writeToReal.
        return buffer != null ? buffer.getWriter() : response.getWriter();
    }

    @Override
    public String encodeRedirectUrl(String url) {
        return response.encodeRedirectURL(url);
    }

    @Override
    public void sendRedirect(String url) throws IOException {
        if (buffer != null) {
            // Buffered output is dropped, so it is not written after the redirect has been sent.
            buffer.reset();
        }
        response.sendRedirect(url);
    }

    @Override
    public void writeToReal() {
        if (buffer != null) {
            // The bytes are taken and the buffer is cleared before writing, so a second call
            // writes nothing new instead of repeating the content.
            byte[] bytes = buffer.toByteArray();
            buffer.reset();
            writeToReal(bytes);
        }
    }

    @Override
    public boolean isCached() {
        return buffer != null;
    }

    @Override
    public byte[] getByteArray() {
        // Without a buffer an empty array is returned, never null.
        return buffer != null ? buffer.toByteArray() : new byte[0];
    }

    @Override
    protected void writeToReal(byte[] bytes) {
        try {
            try {
                response.getOutputStream().write(bytes);
            } catch (IllegalStateException writerInUse) {
                // The bytes are decoded with the response's encoding and written as text; for a
                // UTF-8 response this is new String(bytes, "UTF-8").
                response.getWriter().write(new String(bytes, response.getCharacterEncoding()));
            }
        } catch (UnsupportedEncodingException e) {
            // An unknown encoding name is rethrown unchecked. Other I/O failures are only logged,
            // so the request continues.
            throw new IllegalStateException(e);
        } catch (IOException e) {
            logger.info("Error writing response", e);
        }
    }

    @Override
    public void setToolbarEnabled(boolean enabled) {
        // the context decides on caching before the application runs
    }

    @Override
    public void fixCSPHeader(boolean state) {
        // callbacks() can be null, and then the call has no effect.
        ResponseCallbacks callbacks = context.callbacks();
        if (callbacks != null) {
            callbacks.fixCSPHeader(state);
        }
    }
}
