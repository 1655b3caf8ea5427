/*
 * Holds a single shared matcher for the ending "id". setEnds replaces it for all later get
 * callers.
 */
package org.velriren.ee.commons.discovery.entity;

public class IdFieldNameMatcherRepository {

    static IdFieldNameMatcher idMatcher = new IdFieldNameMatcher("id");

    public static IdFieldNameMatcher get() {
        return idMatcher;
    }

    public static void setEnds(String... ends) {
        idMatcher = new IdFieldNameMatcher(ends);
    }
}
