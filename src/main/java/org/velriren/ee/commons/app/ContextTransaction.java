/*
 * Fills the current Context with an application, request, response and devtool data on
 * construction and on resume, and clears the whole context on pause or close. EMPTY does nothing
 * when closed, while CLEAR wipes the current context when closed.
 */
package org.velriren.ee.commons.app;

import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.analyzers.HttpResponse;
import org.velriren.ee.commons.app.model.DevtoolData;

class ContextTransaction implements Transaction {

    abstract static class EmptyTransaction implements Transaction {

        @Override
        public void pause() {}

        @Override
        public void resume() {}

        @Override
        public Context getContext() {
            // Looks up the current context on each call instead of keeping one.
            return ContextHolder.getInternalInfo();
        }
    }

    static final Transaction
            EMPTY = new EmptyTransaction() {

                @Override
                public void close() {
                }
            },

            CLEAR = new EmptyTransaction() {
                @Override
                public void close() {
                    getContext().clear();
                }
            };

    Application app;
    HttpRequest request;
    HttpResponse response;
    DevtoolData data;

    Context c;


    public ContextTransaction(Application app, HttpRequest request, DevtoolData data) {
        this(app, request, null, data);
    }

    public ContextTransaction(Application app, HttpRequest request, HttpResponse response, DevtoolData data) {
        this.app = app;
        this.request = request;
        this.response = response;
        this.data = data;
        // Calling resume here means the context is filled as soon as the transaction exists.
        resume();
    }

    @Override
    public void resume() {
        // application(app) returns the context, which is kept for pause and getContext.
        c = ContextHolder.getInternalInfo().application(app);

        // Null values leave whatever the context already held, so a null request keeps any earlier
        // request.
        if (request != null) c.request = request;
        if (response != null) c.response = response;
        if (data != null) c.devtoolData = data;
    }

    @Override
    public void pause() {
        // Clears the entire context, not only the fields set here, and resume must reapply them.
        c.clear();
    }

    @Override
    public void close() {
        pause();
    }

    @Override
    public Context getContext() {
        return c;
    }

}
