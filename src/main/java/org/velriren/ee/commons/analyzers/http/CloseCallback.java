package org.velriren.ee.commons.analyzers.http;

/**
 * Callback for performing an action when the writer is closed.
 */
public class CloseCallback implements Runnable {

    private final HdivFilter filter;

    private final FilterContext context;

    public CloseCallback(HdivFilter filter, FilterContext context) {
        this.filter = filter;
        this.context = context;
    }

    /**
     * Lets the filter write its final output for this request's context when the buffered writer
     * is closed.
     */
    @Override
    public void run() {
        filter.writeBeforeClose(context);
    }
}
