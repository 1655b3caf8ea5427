/*
 * Precondition checks that return normally when the condition holds. Otherwise they throw
 * IllegalArgumentException with a fixed message, or with the caller's message for isTrue.
 */
package org.velriren.ee.commons;

/**
 * Argument assertions; each failure throws IllegalArgumentException.
 */
public final class Assert {

    private Assert() {
    }

    public static void notNull(Object object) {
        if (object == null) {
            throw new IllegalArgumentException("[Assertion failed] - this argument is required; it must not be null");
        }
    }

    public static void isTrue(boolean expression, String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void hasText(String text) {
        // What counts as text is decided by StringUtils.hasText.
        if (!StringUtils.hasText(text)) {
            throw new IllegalArgumentException("[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");
        }
    }
}
