/*
 * Static entry points for creating ContextTransaction objects from an application, request,
 * response and devtool data. transaction() declines to start a new transaction while the current
 * application locks. filterTransaction always creates one and passes it through the context
 * holder's wrap.
 */
package org.velriren.ee.commons.app;

import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.analyzers.HttpResponse;
import org.velriren.ee.commons.app.model.DevtoolData;

/**
 * Manages transactions. Currently a wrapper for {@link ContextTransaction}
 */
public class TransactionManager {

    private TransactionManager() {
    }

    /**
     * Starts a new transaction returns it.
     */
    public static Transaction transaction(final Application app) {
        return transaction(app, null);
    }

    public static Transaction transaction(final Application app, final HttpRequest request) {
        return transaction(app, request, null);
    }

    public static Transaction transaction(final Application app, final HttpRequest request, final DevtoolData data) {
        final Application old = ContextHolder.getApplication();
        // While the current thread's application reports locks(), the caller gets the shared EMPTY
        // transaction instead of a new context.
        if (old != null && old.locks()) {
            return ContextTransaction.EMPTY;
        }
        return new ContextTransaction(app, request, data);
    }

    public static Transaction filterTransaction(final Application app, final HttpRequest request, final HttpResponse response, final DevtoolData data) {
        // Unlike transaction(), this skips the lock check and includes the response.
        return ContextHolder.holder.wrap(new ContextTransaction(app, request, response, data));
    }

    public static void localTransaction(final Application app, final HttpRequest request) {
        // The transaction object is not returned; only the constructor's effects remain.
        new ContextTransaction(app, request, null);
    }

    public static Transaction getTransaction() {
        return ContextTransaction.CLEAR;
    }
}
