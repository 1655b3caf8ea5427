/*
 * Immutable holder of a console URL and its token, both set once by the constructor and only read
 * afterwards.
 */
package com.prirarex.vulnchecker.beans;

/**
 * Where the console is and the token to use with it.
 */
public class ConsoleConnectionDetails {

    private final String url;

    private final String token;

    public ConsoleConnectionDetails(String url, String token) {
        this.url = url;
        this.token = token;
    }

    public String getUrl() {
        return url;
    }

    public String getToken() {
        return token;
    }
}
