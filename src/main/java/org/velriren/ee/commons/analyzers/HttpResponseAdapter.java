/*
 * Collects a response in memory: the constructor seeds the body, writes through getWriter and
 * writeToReal(byte[]) append to the same StringWriter, and getByteArray encodes it with the
 * current character encoding. Headers, status and any redirect target are only recorded, and the
 * cache, toolbar and CSP hooks do nothing.
 */
package org.velriren.ee.commons.analyzers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.velriren.ee.commons.analyzers.http.BaseHttpResponseAdapter;

public class HttpResponseAdapter extends BaseHttpResponseAdapter {

    /**
     * The default used by getByteArray until setCharacterEncoding changes it; it must be a charset
     * name Java accepts.
     */
    private String characterEncoding = "ISO8859_1";
    private int status = 200;
    private final StringWriter swriter = new StringWriter();
    /**
     * A PrintWriter over a StringWriter adds no buffering, so written text is visible to
     * getByteArray at once.
     */
    private final PrintWriter writer = new PrintWriter(swriter);
    private String redirect;
    private final Map<String, String> headers = new HashMap<String, String>();

    public HttpResponseAdapter(String data) {
        this.swriter.append(data);
    }

    @Override
    public String getCharacterEncoding() {
        return characterEncoding;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void header(String key, String value) {
        headers.put(key, value);
    }

    @Override
    public void setCharacterEncoding(String characterEncoding) {
        this.characterEncoding = characterEncoding;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public PrintWriter getWriter() {
        return writer;
    }

    @Override
    public String encodeRedirectUrl(String url) {
        return url;
    }

    /**
     * Only records the target for getRedirect; the status stays unchanged.
     */
    @Override
    public void sendRedirect(String errorPage) {
        this.redirect = errorPage;
    }

    public String getRedirect() {
        return redirect;
    }

    @Override
    public void writeToReal() {
        // nothing to do here
    }

    @Override
    public boolean isCached() {
        return false;
    }

    @Override
    public byte[] getByteArray() {
        try {
            // If the charset name is unsupported, the stack trace is printed and an empty array is
            // returned.
            return swriter.toString().getBytes(characterEncoding);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return new byte[0];
    }

    @Override
    public void setToolbarEnabled(boolean enabled) {
        // do nothing
    }

    @Override
    public void fixCSPHeader(boolean fix) {
        // not in use
    }

    @Override
    public String getHeader(String headerName) {
        return headers.get(headerName);
    }

    @Override
    protected Collection<String> getHeaderNames() {
        return headers.keySet();
    }

    @Override
    protected void writeToReal(byte[] content) {
        // The bytes are decoded with the JVM default charset before being appended.
        this.swriter.append(new String(content));
    }

}
