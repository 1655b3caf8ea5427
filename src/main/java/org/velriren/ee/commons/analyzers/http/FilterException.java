package org.velriren.ee.commons.analyzers.http;

/**
 * Wraps an exception caught on a filter
 */
public class FilterException extends Exception {

    private static final long serialVersionUID = 1033948996459163149L;

    /**
     * The original exception is kept as the cause.
     */
    public FilterException(Exception e) {
        super(e);
    }

}
