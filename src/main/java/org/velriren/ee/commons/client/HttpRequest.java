/*
 * Immutable description of one console request: address, method, headers, timeout, an optional
 * JSON payload and flags for caching and traces. Callers fill the nested HttpRequestBuilder with
 * chained calls and call build. build snapshots the builder's headers and resolves the final
 * timeout, and clients then read the getters.
 */
package org.velriren.ee.commons.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.velriren.ee.commons.config.ConfigProperty;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A request to the console, built with {@link HttpRequestBuilder}.
 */
public class HttpRequest {

    /**
     * Header carrying the console security token
     */
    public static final String SECURITY_TOKEN_HEADER = "X-Console-Token";

    /**
     * Heavy requests (expanded) wait this many times the normal timeout
     */
    static final int EXPANDED_TIMEOUT_FACTOR = 5;

    private final String address;

    private final HttpMethod method;

    private final Map<String, List<String>> headers;

    private final int timeout;

    private final String payload;

    private final boolean cached;

    private final boolean disableTraces;

    /**
     * Copies the header map in insertion order and wraps it as unmodifiable, so later builder
     * calls don't change a request already built.
     */
    private HttpRequest(HttpRequestBuilder builder) {
        this.address = builder.address;
        this.method = builder.method;
        this.headers = Collections.unmodifiableMap(new LinkedHashMap<String, List<String>>(builder.headers));
        // The factor is applied at build time, so calling expanded before or after timeout gives
        // the same result: a timeout of 3000 becomes 15000.
        this.timeout = builder.expanded ? builder.timeout * EXPANDED_TIMEOUT_FACTOR : builder.timeout;
        this.payload = builder.payload;
        this.cached = builder.cached;
        this.disableTraces = builder.disableTraces;
    }

    public String getAddress() {
        return address;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public int getTimeout() {
        return timeout;
    }

    public String getPayload() {
        return payload;
    }

    /**
     * Always UTF-8, whatever the payload or headers hold.
     */
    public String getCharset() {
        return "UTF-8";
    }

    public boolean isCached() {
        return cached;
    }

    public boolean isDisableTraces() {
        return disableTraces;
    }

    public static class HttpRequestBuilder {

        private String address;

        /**
         * A request that never sets a method is a GET.
         */
        private HttpMethod method = HttpMethod.GET;

        /**
         * LinkedHashMap keeps headers in the order they were first added; replacing a value keeps
         * that position.
         */
        private final Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();

        /**
         * Read from ConfigProperty when the builder is created, so a later config change does not
         * affect an existing builder.
         */
        private int timeout = ConfigProperty.CONSOLE_TIMEOUT.getIntValue();

        private String payload;

        private boolean cached;

        private boolean expanded;

        private boolean disableTraces;

        /**
         * A null token removes any token header set earlier instead of storing null.
         */
        public HttpRequestBuilder securityToken(String token) {
            if (token == null) {
                headers.remove(SECURITY_TOKEN_HEADER);
            } else {
                header(SECURITY_TOKEN_HEADER, token);
            }
            return this;
        }

        public HttpRequestBuilder timeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public HttpRequestBuilder address(String address) {
            this.address = address;
            return this;
        }

        public HttpRequestBuilder method(HttpMethod method) {
            this.method = method;
            return this;
        }

        /**
         * Cached requests are retried by the async client while the console is unreachable
         */
        public HttpRequestBuilder cached() {
            this.cached = true;
            return this;
        }

        /**
         * Heavy requests: they get a longer timeout
         */
        public HttpRequestBuilder expanded() {
            this.expanded = true;
            return this;
        }

        public HttpRequestBuilder disableTraces() {
            this.disableTraces = true;
            return this;
        }

        /**
         * Sets the payload and a JSON Content-Type whatever the method; whether the body is sent
         * is left to the client via supportsPayload.
         */
        public HttpRequestBuilder json(String json) {
            this.payload = json;
            header("Content-Type", "application/json");
            return this;
        }

        /**
         * If serialization throws, neither payload nor header is changed.
         */
        public HttpRequestBuilder json(ObjectMapper mapper, Object value) throws JsonProcessingException {
            return json(mapper.writeValueAsString(value));
        }

        /**
         * Replaces all earlier values of that header with a single-value list.
         */
        private void header(String name, String value) {
            List<String> values = new ArrayList<String>(1);
            values.add(value);
            headers.put(name, values);
        }

        /**
         * Can be called repeatedly; each request gets its own snapshot of the headers.
         */
        public HttpRequest build() {
            return new HttpRequest(this);
        }
    }
}
