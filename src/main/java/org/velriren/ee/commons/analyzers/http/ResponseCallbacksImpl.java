/*
 * Base for response callbacks. It notifies every HttpAnalyzer of header sets and redirects, then
 * may rewrite the values. Subclasses assign httpAnalyzers and supply transaction() and encode().
 * The typed header setters wrap their arguments in a Header and route it through setHeader(T):
 * analyzers are notified inside a transaction, and then changeHeader alters the value. Which URLs
 * are encoded depends on the "REDIRECT" and "HREDIRECT" tokens in the configured link set.
 */
package org.velriren.ee.commons.analyzers.http;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.velriren.ee.commons.analyzers.Header;
import org.velriren.ee.commons.analyzers.HttpAnalyzer;
import org.velriren.ee.commons.app.Context;
import org.velriren.ee.commons.app.Transaction;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.function.Function;

abstract class ResponseCallbacksImpl implements ResponseCallbacks {

    protected List<HttpAnalyzer> httpAnalyzers;

    /**
     * The binding callback keeps this static flag in step with later configuration changes.
     */
    private static boolean changeCSPHeaders = ConfigProperty.TOOLBAR_CHANGE_CSP_HEADERS.bindBoolean(b->changeCSPHeaders = b);

    static final Set<String> CSP_VALUES = Header.headers("content-security-policy", "x-content-security-policy", "x-webkit-csp", "content-security-policy-report-only");

    /**
     * Configured set of tokens; only "REDIRECT" and "HREDIRECT" are looked up here.
     */
    private static Set<String> ENCODED_LINKS = ConfigProperty.AUTO_ENCODE_LINKS.bindCollection(new HashSet<String>());


    /**
     * Per-instance switch that must also be on, together with the configured flag, before CSP
     * headers are rewritten.
     */
    private boolean fixCSPHeader;

    @Override
    public void fixCSPHeader(boolean b) {
        this.fixCSPHeader = b;
    }

    @Override
    public String setHeader(String name, String value) {
        return setHeader(new Header(name, value)).getValue();
    }

   @Override
    public int setIntHeader(final String name, final int value) {
        return (int) setHeader(new Header(name, value, Header.HeaderValueType.INT)).getValueNumber();
    }

    @Override
    public long setDateHeader(final String name, final long value) {
        return setHeader(new Header(name, value, Header.HeaderValueType.DATE)).getValueNumber();
    }

    @Override
    public <T extends Header> T setHeader(T header) {
        // The transaction is closed before changeHeader runs, so analyzers see the header value as
        // the caller set it.
        try (Transaction t = transaction()) {
            Context c = t.getContext();
            for (int i = 0; i < httpAnalyzers.size(); i++) {
                httpAnalyzers.get(i).onHeaderSet(c, header);
            }
        }
        changeHeader(header);
        return header;
    }

    /**
     * Variant for callers that already hold a Context; it opens no transaction of its own.
     */
    public void setHeader(Context c, Header header) {
        for (int i = 0; i < httpAnalyzers.size(); i++) {
            httpAnalyzers.get(i).onHeaderSet(c, header);
        }
        changeHeader(header);
    }


    @Override
    public String encodeUrl(String url) {
        return encode(url, encodeRedirect());
    }


    /**
     * The returned function first pre-encodes through encodeUrl, which only encodes when
     * "REDIRECT" is configured. It then applies the real encoder and passes both the original and
     * the final URL to every analyzer.
     */
    public Function<String, String> redirectURLEncoder(Function<String, String> realEncoder) {
        return new Function<String, String>() {

            @Override
            public String apply(String url) {
                String preEncoded = encodeUrl(url);
                String encoded = realEncoder.apply(preEncoded);
                for (HttpAnalyzer analyzer : httpAnalyzers) {
                    analyzer.onRedirectURLEncoded(url, encoded);
                }
               return encoded;
            }
        };
    }


    @Override
    public String sendRedirect(String location) throws IOException {
        try (Transaction t = transaction()) {
            Context c = t.getContext();
            for (int i = 0; i < httpAnalyzers.size(); i++) {
                httpAnalyzers.get(i).onRedirectOccurred(c, location);
            }
        }
        // Analyzers receive the location before any encoding is applied.
        return encode(location, encodeRedirect());
    }


    abstract Transaction transaction();

    abstract String encode(String url, boolean encodeRedirect);

    /**
     * A header is only checked as a Location header when it is not a CSP header that would be
     * rewritten.
     */
    void changeHeader(Header header) {
        if (changeCSPHeaders && isCSPValue(header.getType())) {
            header.setValue("*");
        } else if (header.isLocation()) {
            header.setValueIfChanges(encode(header.getValue(), encodeRedirectHeader()));
        }
    }


    private boolean isCSPValue(String name) {
        if (fixCSPHeader) return CSP_VALUES.contains(name);
        return false;
    }

    /**
     * Decides encoding for sendRedirect and encodeUrl.
     */
    private boolean encodeRedirect() {
        return ENCODED_LINKS.contains("REDIRECT");
    }

    /**
     * Decides encoding for Location headers set directly.
     */
    private boolean encodeRedirectHeader() {
        return ENCODED_LINKS.contains("HREDIRECT");
    }

}
