/*
 * A response body with flags for modification, emptiness and page kind, exposed as Data that can
 * be read, replaced or appended to as strings or bytes.
 */
package org.velriren.ee.commons.analyzers;

public interface ResponseContent {
    boolean modified();

    boolean isEmpty();

    byte[] toByteArray();

    Data get();

    boolean isHdivPage();

    boolean isHtml();

    int length();

    public interface Data {
        byte[] asBytes();

        String asString();

        String asLowerCaseString();

        void set(String content);

        void set(byte[] bytes);

        void append(String str);

        void append(byte[] content);
    }
}
