package org.velriren.ee.commons.function;

import java.io.Closeable;

/**
 * Resource that can and must be closed. Resources that do not need to be closed should not implement Closeable
 */
public interface AutoCloseable extends Closeable {
    /**
     * Redeclared without throws IOException, so callers need not catch it.
     */
    @Override
    void close();
}
