/*
 * Maps a fixed set of request header constants to their exact HTTP header names.
 */
package org.velriren.ee.commons.analyzers;

public enum HeaderType {

    ACCEPT("Accept"),

    USER_AGENT("User-Agent"),

    X_FORWARDED_FOR("X-Forwarded-For");

    String header;

    HeaderType(String header) {
        this.header = header;
    }

    public String getHeader() {
        return header;
    }

}
