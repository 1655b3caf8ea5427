/*
 * Subclasses supply getNext. The iterator holds the element to return next and computes its
 * successor inside next(). A null first element therefore gives an empty iteration, and a null
 * from getNext always ends the chain.
 */
package org.velriren.ee.commons.function;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates a chain that starts at a first element and follows getNext until it returns null.
 */
public abstract class SimpleIterator<T> implements Iterator<T> {

    private T current;

    protected SimpleIterator(T first) {
        this.current = first;
    }

    protected abstract T getNext(T current);

    @Override
    public boolean hasNext() {
        return current != null;
    }

    @Override
    public T next() {
        if (current == null) {
            throw new NoSuchElementException();
        }
        T result = current;
        // The successor is computed before the result is returned, so getNext runs one step ahead
        // of the caller.
        current = getNext(result);
        return result;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
