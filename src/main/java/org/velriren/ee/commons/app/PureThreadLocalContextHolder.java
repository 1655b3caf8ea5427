/*
 * Keeps one Context per thread, created lazily on first access. Transactions pass through wrap
 * unchanged.
 */
package org.velriren.ee.commons.app;

/**
 * Stores thread info in a {@link ThreadLocal}.
 */
class PureThreadLocalContextHolder implements LocalContextHolder {

    private static final ThreadLocal<Context> info = new ThreadLocal<Context>() {
        @Override
        protected Context initialValue() {
           return new Context();
        };
    };

    @Override
    public Context internalGet() {
       return info.get();
    }

    @Override
    public Context get() {
        return info.get();
    }

    @Override
    public Transaction wrap(final Transaction t) {
        return t;
    }

    /**
     * Installs the new context and returns the one it replaced, so a caller can restore it
     * afterwards.
     */
    @Override
    public Context update(final Context item) {
        final Context previous = info.get();
        info.set(item);
        return previous;
    }

}
