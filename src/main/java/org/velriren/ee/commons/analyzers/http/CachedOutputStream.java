/*
 * Byte buffer contract that ByteArrayPrintWriter writes response output into and reads back from.
 */
package org.velriren.ee.commons.analyzers.http;

public interface CachedOutputStream {

    boolean isEmpty();

    byte[] toByteArray();

    void reset();

    void write(byte[] b, int off, int len);

    void write(int b);

}
