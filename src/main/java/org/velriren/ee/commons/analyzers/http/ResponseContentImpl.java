/*
 * Holds a response body in two forms: content, the bytes as sent, possibly gzip or deflate
 * compressed, and rawContent, the uncompressed bytes. asBytes decompresses once and caches the
 * result, and asString and asLowerCaseString decode and cache text from it. set and append replace
 * the uncompressed bytes, clear the text caches and mark the body dirty, and toByteArray
 * recompresses only when it is dirty. EMPTY is a shared zero-length instance that ignores every
 * write.
 */
package org.velriren.ee.commons.analyzers.http;

import java.io.UnsupportedEncodingException;

import org.velriren.ee.commons.IOUtils;
import org.velriren.ee.commons.analyzers.HttpResponse;
import org.velriren.ee.commons.analyzers.ResponseContent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponseContentImpl implements ResponseContent, ResponseContent.Data {

    static final String GZIP_ENCODING = "gzip";
    static final String DEFLATE_ENCODING = "deflate";

    private static final byte[] HDIV_PAGE = "<!DOCTYPE html><html><head><title>Hdiv | Unauthorized access".getBytes();

    /**
     * Both set(String) and append(String) end in the overridden byte methods, so all writes are
     * dropped.
     */
    public static final ResponseContent EMPTY = new ResponseContentImpl(new byte[0], "text/plain", "ISO8859_1") {

        public void set(byte[] data) {
        }

        @Override
        public void append(byte[] data) {
        }
    };

    protected static final Logger logger = LoggerFactory.getLogger(ResponseContent.class.getName());

    /**
     * The bytes as sent; length() and isEmpty() measure these, not the decompressed body.
     */
    byte[] content;
    /**
     * Null until asBytes or set fills it.
     */
    byte[] rawContent;
    /**
     * Dirty is cleared by toByteArray; modified stays true once any set has happened.
     */
    boolean dirty;
    boolean modified;

    private String contentEncoding;
    /**
     * Used to turn bytes into text and back, and to encode the '<' and '>' probes in isHtml.
     */
    private final String characterEncoding;

    private String data;

    private String dataLowerCase;

    public ResponseContentImpl(HttpResponse response) {
        this(response.getByteArray(), response.getContentEncoding(), response.getCharacterEncoding());
    }

    public ResponseContentImpl(byte[] content, String contentEncoding, String characterEncoding) {
        super();
        this.content = content;
        this.contentEncoding = contentEncoding;

        this.characterEncoding = characterEncoding;
    }


    @Override
    public int length() {
        return content.length;
    }

    @Override
    public boolean modified() {
        return modified;
    }

    @Override
    public boolean isEmpty() {
        return content.length == 0;
    }

    @Override
    public Data get() {
        return this;
    }

    /**
     * Compares the prefix against the bytes as sent, not the decompressed ones, so a compressed
     * body does not match. The prefix bytes come from the platform default charset.
     */
    @Override
    public boolean isHdivPage() {
        if (content.length < HDIV_PAGE.length) return false;

        for (int i = 0; i < HDIV_PAGE.length; i++) {
            if (content[i] != HDIV_PAGE[i]) return false;
        }
        return true;
    }


    /**
     * Checks if the content contains a '<' followed later by a '>'
     *
     * @return true if found or if the character encoding is not supported
     */
    public boolean isHtml() {
        try {
            byte[] ltBytes = "<".getBytes(characterEncoding);
            byte[] gtBytes = ">".getBytes(characterEncoding);
            // Single-byte encodings use a byte scan. In UTF-16, "<" encodes to a byte-order mark
            // plus two bytes, so such bodies are decoded and searched as a string.
            boolean htmlPage = ltBytes.length == 1 && gtBytes.length == 1 ? byteBasedHtmlCheck(ltBytes, gtBytes) : stringBaseHtmlCheck();

            if (htmlPage) return true;

            // Trace output only; it does not affect the result.
            if (logger.isTraceEnabled()) {
                logger.trace("Content without encoding {}:{}",characterEncoding, new String(content));
                logger.trace("Content:{}", new String(content, characterEncoding));
            }
        } catch (UnsupportedEncodingException e) {
            return true;
        }
        return false;
    }

    private boolean byteBasedHtmlCheck(byte[] ltBytes, byte[] gtBytes) {
        byte lt = ltBytes[0];
        byte gt = gtBytes[0];

        byte[] rawBytes = asBytes();
        boolean ltFound = false;
        for (int i = 0; i < rawBytes.length; i++) {
            // Only a '>' after the first '<' counts: "x>y<" is false, and "a<b>" is true.
            if (!ltFound && rawBytes[i] == lt) ltFound = true;
            else if (ltFound && rawBytes[i] == gt) return true;
        }
        return false;
    }

    private boolean stringBaseHtmlCheck() {
        String contentStr = asString();
        int pos = contentStr.indexOf('<');
        if (pos != -1) {
            pos = contentStr.indexOf('>', pos);
            if (pos != -1) return true;
        }
        return false;
    }

    @Override
    public final String asLowerCaseString() {
        if (this.dataLowerCase == null) {
            this.dataLowerCase = asString().toLowerCase();
        }
        return this.dataLowerCase;
    }

    @Override
    public final String asString() {
        if (this.data == null) {
            try {
                byte[] bdata = asBytes();
                // An empty body returns "" without caching it, so the next call decodes again.
                if (bdata.length == 0) return "";
                this.data = new String(bdata, characterEncoding);
            } catch (final UnsupportedEncodingException e) {
                logger.debug("Error getting response", e);
            }
        }
        return this.data;
    }

    @Override
    public final byte[] asBytes() {
        if (this.rawContent == null) {
            this.rawContent = unzipIfNeeded(this.content);
        }
        return this.rawContent;
    }

    @Override
    public void set(String content) {
        try {
            set(content.getBytes(characterEncoding));
        } catch (final UnsupportedEncodingException e) {
            logger.error("error while setting raw content", e);
        }
    }

    @Override
    public void set(byte[] content) {
        // The bytes as sent are left stale until toByteArray recompresses them.
        this.rawContent = content;
        this.data = null;
        this.dataLowerCase = null;
        this.dirty = true;
        this.modified = true;
    }

    @Override
    public final byte[] toByteArray() {
        if(this.dirty) {
            this.content = zipIfNeeded(this.rawContent);
            this.dirty = false;
        }
        return this.content;
    }

    @Override
    public final void append(String content) {
        try {
            append(content.getBytes(characterEncoding));
        } catch (final UnsupportedEncodingException e) {
            logger.error("error while appending content", e);
        }
    }

    @Override
    public void append(byte[] data) {
        // Going through asBytes decompresses the current body first, so appending always works on
        // the uncompressed bytes. For example, 3 bytes plus 2 give a new 5-byte array.
        byte[] original = asBytes();
        byte[] newContent = new byte[original.length + data.length];
        System.arraycopy(original, 0, newContent, 0, original.length);
        System.arraycopy(data, 0, newContent, original.length, data.length);
        set(newContent);
    }

    private byte[] zipIfNeeded(byte[] data) {
        try {
            if (GZIP_ENCODING.equals(contentEncoding)) {
                return IOUtils.gzipIt(data);
            } else if (DEFLATE_ENCODING.equals(contentEncoding)) {
                return IOUtils.deflateIt(data);
            }
        } catch (Exception e) {
            logger.info("Error zipping output", e);
        }
        return data;
    }

    private byte[] unzipIfNeeded(byte[] temp) {
        return validateDone(unzipIfNeeded(temp, contentEncoding), temp);
    }

    private byte[] validateDone(byte[] decompressed, byte[] original) {

        // Identity comparison: when gzip or deflate decompression returns the very same array,
        // contentEncoding is cleared, and zipIfNeeded then leaves the bytes uncompressed.
        if (decompressed == original && (GZIP_ENCODING.equals(contentEncoding) || DEFLATE_ENCODING.equals(contentEncoding))) contentEncoding = null;
        return decompressed;
    }

    /**
     * Static so that callers can decompress without an instance; a null or other encoding returns
     * the input array itself.
     */
    public static byte[] unzipIfNeeded(byte[] temp, String contentEncoding) {
        byte[] decompressed;
        if (GZIP_ENCODING.equals(contentEncoding)) {
            decompressed = IOUtils.gunzipIt(temp);
        } else if (DEFLATE_ENCODING.equals(contentEncoding)) {
            decompressed = IOUtils.inflateIt(temp);
        } else {
            decompressed = temp;
        }
        return decompressed;
    }
}
