/*
 * Pairs an allowed value with the text shown for it; of builds a fixed instance from both.
 */
package org.velriren.services;

/**
 * A suggested (allowed) value with its display text.
 */
public interface Suggest<T> {

    T getValue();

    String getText();

    static <T> Suggest<T> of(final T value, final String text) {
        return new Suggest<T>() {
            @Override
            public T getValue() {
                return value;
            }

            @Override
            public String getText() {
                return text;
            }

            @Override
            public String toString() {
                // Returning the text lets a suggestion be printed or displayed directly as its
                // label.
                return text;
            }
        };
    }
}
