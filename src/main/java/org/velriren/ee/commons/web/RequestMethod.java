/*
 * HTTP method names with case-insensitive name checks.
 */
package org.velriren.ee.commons.web;

/**
 * Enumerates HTTP request methods.
 */
public enum RequestMethod {

    GET,
    HEAD,
    POST,
    PUT,
    PATCH,
    DELETE,
    OPTIONS,
    TRACE;

    public static boolean isSafe(String method) {
        // Anything except POST, PUT, PATCH and DELETE counts as safe, including null and unknown
        // names, because is(null) is false.
        return !POST.is(method) && !isUpdate(method) && !DELETE.is(method);
    }

    public static boolean isUpdate(String method) {
        return PUT.is(method) || PATCH.is(method);
    }

    public boolean is(String method) {
        return name().equalsIgnoreCase(method);
    }
}
