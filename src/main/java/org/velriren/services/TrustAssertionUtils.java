/*
 * Answers questions about an assertion, treating a null assertion as one with no entity, nothing
 * required and no values. EMPTY is an instance with every member at its default. It is read from
 * the annotation on a private field, since an annotation cannot be created with new.
 */
package org.velriren.services;

/**
 * Reads TrustAssertion values; every method accepts null.
 */
public final class TrustAssertionUtils {

    /**
     * Exists only to carry a default-valued annotation for defaults() to read; its value is never
     * used.
     */
    @TrustAssertion
    private static final Object DEFAULTS = null;

    /**
     * An assertion with every member at its default.
     */
    public static final TrustAssertion EMPTY = defaults();

    private TrustAssertionUtils() {
    }

    private static TrustAssertion defaults() {
        try {
            // Depends on the field above keeping that exact name. Renaming the field makes this
            // throw IllegalStateException while the class initializes.
            return TrustAssertionUtils.class.getDeclaredField("DEFAULTS").getAnnotation(TrustAssertion.class);
        }
        catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Not null, not empty and not "EMPTY".
     */
    public static boolean isNotEmpty(String value) {
        return value != null && value.length() > 0 && !TrustAssertion.EMPTY.equals(value);
    }

    /**
     * True for an idFor other than the default, void or a NoEntity class, or for a plainIdFor.
     */
    public static boolean isEntity(TrustAssertion ta) {
        if (ta == null) {
            return false;
        }
        Class<?> idFor = ta.idFor();
        // Class objects are compared by identity, and any class whose simple name is "NoEntity",
        // in any package, counts as no entity. For example, idFor = NoEntity with plainIdFor
        // "order" is still an entity, through plainIdFor.
        boolean classEntity = idFor != SecureIdContainer.VoidSecureIdContainer.class && idFor != void.class && idFor != Void.class
                && !"NoEntity".equals(idFor.getSimpleName());
        return classEntity || isNotEmpty(ta.plainIdFor());
    }

    public static boolean isRequired(TrustAssertion ta) {
        return ta != null && ta.required();
    }

    public static boolean areValues(TrustAssertion ta) {
        return ta != null && ta.values().length > 0;
    }

    /**
     * The assertion has no member that marks a non-id value.
     */
    public static boolean isNid(TrustAssertion ta) {
        return false;
    }

    /**
     * The assertion has no member that marks a read-only value.
     */
    public static boolean isReadOnly(TrustAssertion ta) {
        return false;
    }
}
