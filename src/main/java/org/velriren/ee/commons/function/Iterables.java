package org.velriren.ee.commons.function;

import java.util.Collection;
import java.util.List;

import org.velriren.ee.commons.Assert;

/**
 * Iterable utilities
 *
 */
public class Iterables {

    /**
     * Returns the element at the specified position in an iterable.
     *
     * @param <T> the type of element in <code>iterable</code>.
     * @param iterable the iterable to query.
     * @param position the position of the element to return.
     *
     * @return the <code>T</code>.
     *
     */
    public static <T> T get(Iterable<T> iterable, int position) {
        Assert.notNull(iterable);

        // Lists are indexed directly, so an out-of-range position fails as List.get does.
        if (iterable instanceof List) {
            return ((List<T>) iterable).get(position);
        }

        // Other collections check the upper bound up front, before any iteration.
        if (iterable instanceof Collection) {
            // Can check both bounds
            Collection<T> collection = (Collection<T>) iterable;
            Assert.isTrue(position < collection.size(),
                    "[Assertion failed] - index (" + position + ") should be smaller than:" + collection.size());
        }

        // Plain iterables are walked element by element, so the cost grows with position.
        return Iterators.get(iterable.iterator(), position);
    }

    /**
     * Filter  the elements in the {@link Iterable}<code>collection</code> using the {@link Predicate} predicate.
     *
     * @param <T> the type of element in the input collection.
     * @param iterable the {@link Iterable} to filter.
     * @param predicate the predicate to test elements with.
     * @return A {@link List} containing all items for which 'predicate' test(...) returns true.
     */
    public static <T> List<T> filter(Iterable<T> iterable, Predicate<T> predicate) {
        // Unlike get, there is no assertion here; a null iterable throws NullPointerException on
        // iterator().
        return Iterators.filter(iterable.iterator(), predicate);
    }

    /**
     * Test the elements in the {@link Iterable}<code>collection</code> using the {@link Predicate} predicate returning the first satisfied element.
     *
     * @param collection the {@link Iterable} to test.
     * @param predicate the predicate to test elements with.
     * @return The first element to satisfy the predicate.
     */
    public static <T> T first(Iterable<T> collection, Predicate<T> predicate) {
        return Iterators.first(collection.iterator(), predicate);
    }

}
