/*
 * Exposes request content as Data, which can be read as a string or searched for a substring.
 */
package org.velriren.ee.commons.analyzers;

public interface RequestContent {
    Data get();

    public interface Data {
        String asString();

        boolean contains(String str);
    }
}
