/*
 * Buffers a response body in memory, accepting raw byte writes and a lazily created PrintWriter
 * that both land in the same CachedOutputStream. checkDoubleUse rejects mixing the two unless
 * configuration allows it. The writer takes its encoding from the ResponseAdapter, and appends a
 * charset to the content type when one is missing. flush only marks the buffer as committed, while
 * close runs a callback registered by the owner. Both toByteArray and reset first flush characters
 * pending in the writer, so the buffer reflects everything written.
 */
package org.velriren.ee.commons.analyzers.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.function.Function;

public class ByteArrayPrintWriter {

    /**
     * Read once at class load. When set, the XSS writer receives the current tainted objects;
     * otherwise it receives null.
     */
    private static final boolean ADVANCED_XSS = ConfigProperty.ADVANCED_XSS.isEnabled();
    private static final boolean allowDoubleUse = !ConfigProperty.DISABLE_DOUBLE_OUTPUT.isEnabled();
    /**
     * The converter's result is cast to OutputStream in initWriter, so a converter must return an
     * object that is also an OutputStream.
     */
    private final CachedOutputStream baos;
    private PrintWriter pw;
    private final ResponseAdapter response;
    boolean writerInitialized = false;
    /**
     * Set by flush and never cleared in this class, including by reset.
     */
    boolean isCommited = false;
    Runnable closeCallback;
    boolean writerUsed = false;
    private static final Function<CachedByteArrayOutputStream, CachedOutputStream> DEFAULT_CONVERTER = new Function<CachedByteArrayOutputStream, CachedOutputStream>() {
        @Override
        public CachedOutputStream apply(CachedByteArrayOutputStream t) {
            return t;
        }
    };

    public ByteArrayPrintWriter(ResponseAdapter response) {
        this(response, DEFAULT_CONVERTER);
    }
    
    /**
     * CachedByteArrayOutputStream is an inner class, so the buffer is created against this
     * instance before the converter may wrap it.
     */
    public ByteArrayPrintWriter(ResponseAdapter response, Function<CachedByteArrayOutputStream, CachedOutputStream> converter) {
        this.response = response;
        this.baos = converter.apply(new CachedByteArrayOutputStream());
    }

    /**
     * The check runs before the flag changes, so it sees whether bytes were already written
     * through the stream while the writer was still unused.
     */
    public void setWriterUsed(boolean used) {
        if (used) {
            // using getWriter, need to check if the stream was not init
            checkDoubleUse(true);
        }
        this.writerUsed = used;
    }

    /**
     * Example with double output disabled: write(65) followed by setWriterUsed(true) throws,
     * because the buffer is non-empty and the writer was unused. With double output allowed,
     * nothing is ever thrown.
     */
    public void checkDoubleUse(boolean writer) {
        if (((writer && !writerUsed && !baos.isEmpty()) // trying to use Writer, already write output on ServletOutputStream
                || (!writer && writerUsed)) // trying to use OutputStream, already write output on Writer
                && !allowDoubleUse) {
            throw new IllegalStateException("Cannot use both Stream and Writer.");
        }
    }

    public boolean isDoubleUseAllowed() {
        return allowDoubleUse;
    }

    private void initWriter() {
        String encoding = response.getCharacterEncoding();
        String contentType = response.getContentType();
        // A null content type is left untouched. Example: "text/html" with encoding "UTF-8"
        // becomes "text/html; charset=UTF-8".
        if (contentType != null && !contentType.contains("charset")) {
            doFixContentType(contentType, encoding);
        }
        try {
            pw = new XSSPrintWriter(this, new OutputStreamWriter((OutputStream) baos, encoding), ADVANCED_XSS ? ContextHolder.getTaintedObjects() : null);
            writerInitialized = true;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private void doFixContentType(String contentType, String encoding) {
        contentType = contentType + "; charset=" + encoding;
        response.setContentType(contentType);
        response.setCharacterEncoding(encoding);
    }

    /**
     * Only creates the writer; marking it as used is left to setWriterUsed.
     */
    public PrintWriter getWriter() {
        if (!writerInitialized) {
            initWriter();
        }
        return pw;
    }

    private void internalFlush() {
        if (pw != null) {
            pw.flush();
        }
    }

    public byte[] toByteArray() {
        internalFlush();
        return baos.toByteArray();
    }

    /**
     * Flushing first pushes pending writer characters into the buffer, so the reset discards them
     * instead of letting them appear after it.
     */
    public void reset() {
        internalFlush();
        baos.reset();
    }

    /**
     * Once the writer is marked used, the buffer counts as non-empty even before any character
     * reaches it.
     */
    public boolean isEmpty() {
        return baos.isEmpty() && !writerUsed;
    }

    public boolean isCommited() {
        return isCommited;
    }
    
    public void write(final byte[] b, int off, int len) {
        if (b == null) {
            throw new NullPointerException();
        } else if ((off < 0) || (off > b.length) || (len < 0) || ((off + len) > b.length)
                || ((off + len) < 0)) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return;
        }
        checkDoubleUse(false);
        baos.write(b, off, len);
    }

    public void write(int b) {
        checkDoubleUse(false);
        baos.write(b);
    }

    public void flush() throws IOException {
        isCommited = true;
    }

    public void close() throws IOException {
        if (closeCallback != null) {
            closeCallback.run();
        }
    }

    public void registerCloseCallback(Runnable runnable) {
        this.closeCallback = runnable;
    }


    /**
     * Caches the copy made by toByteArray. Example: after 3 bytes are written, the first call
     * copies them and records length 3, and later calls return that same array until the count
     * changes. Callers therefore share the array and must not modify it.
     */
    public class CachedByteArrayOutputStream extends ByteArrayOutputStream implements CachedOutputStream {

        byte[] data;
        int length;
        
        @Override
        public synchronized byte[] toByteArray() {
            // length has changed
            if (data == null || count != length) {
                data = super.toByteArray();
                length = count;
            }
            return data;
        }

        @Override
        public synchronized void reset() {
            super.reset();
            // Clearing the cache is required: after a reset and a rewrite of the same number of
            // bytes, count would equal length and the old array would be returned.
            data = null;
        }

        @Override
        public boolean isEmpty() {
            return count == 0;
        }

    }

    public interface ResponseAdapter {
        String getContentType();

        void setContentType(String contentType);

        String getCharacterEncoding();

        void setCharacterEncoding(String encoding);
    }
}
