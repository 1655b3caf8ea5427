/*
 * Helpers that consume a one-shot iterator: get reads up to a position, filter drains it into a
 * list, and first stops at the first match.
 */
package org.velriren.ee.commons.function;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Iterator utilities
 */
public class Iterators {

    public static <T> T get(Iterator<T> iterator, int position) {
        if (position < 0) {
            throw new IndexOutOfBoundsException("position (" + position + ") must not be negative");
        }
        // Counts the elements read; on failure it equals the total, e.g. position 5 over 3
        // elements reports 3.
        int i = 0;
        while (iterator.hasNext()) {
            T element = iterator.next();
            // The post-increment compares before counting, so position 0 returns the first element
            // read.
            if (i++ == position) {
                return element;
            }
        }
        throw new IndexOutOfBoundsException("position (" + position + ") must be less than the number of elements (" + i + ")");
    }

    public static <T> List<T> filter(Iterator<T> iterator, Predicate<T> predicate) {
        List<T> result = new ArrayList<T>();
        while (iterator.hasNext()) {
            T element = iterator.next();
            if (predicate.test(element)) {
                result.add(element);
            }
        }
        return result;
    }

    public static <T> T first(Iterator<T> iterator, Predicate<T> predicate) {
        while (iterator.hasNext()) {
            T element = iterator.next();
            if (predicate.test(element)) {
                return element;
            }
        }
        // Returns null when nothing matches, which looks the same as a matching null element.
        return null;
    }
}
