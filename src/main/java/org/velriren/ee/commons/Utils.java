/*
 * Provides an interruptible sleep and a short identity label for objects.
 */
package org.velriren.ee.commons;

public final class Utils {

    private Utils() {
    }

    /**
     * Sleeps; an interrupt ends the sleep and the thread's interrupt flag is restored.
     */
    public static void secureSleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The method returns early without an exception, and the restored flag lets callers
            // further up see the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * SimpleName@hexIdentityHash, e.g. "AppClassLoader@1b6d3586".
     */
    public static String simpleObjectId(Object o) {
        if (o == null) {
            return "null";
        }
        // The identity hash ignores any overridden hashCode; an anonymous class has an empty
        // simple name, which gives "@" plus the hash.
        return o.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(o));
    }
}
