/*
 * Supplies a boolean result on demand; usable as a lambda target.
 */
package org.velriren.ee.commons.function;

@FunctionalInterface
public interface BooleanSupplier {
    boolean getAsBoolean();
}
