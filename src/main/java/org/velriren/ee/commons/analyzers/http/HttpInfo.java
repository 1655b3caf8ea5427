/*
 * Serializable group of name/value pairs under a title, such as one section of request details.
 * getValues returns the live list, so pairs are added through it. Pairs keep the order they were
 * added in, and the same name may appear more than once.
 */
package org.velriren.ee.commons.analyzers.http;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named group of HTTP details, such as "Request Headers", shown in the devtool's request
 * details.
 */
public class HttpInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final List<HttpInfoPair> values = new ArrayList<HttpInfoPair>();

    public HttpInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<HttpInfoPair> getValues() {
        return values;
    }

    /**
     * Immutable pair; being a static nested class, it serializes without the enclosing group.
     */
    public static class HttpInfoPair implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String name;

        private final String value;

        public HttpInfoPair(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
