/*
 * Reflection helpers. They probe for a class without initializing it and build short, readable
 * names for packages, class hierarchies and methods. All are static and keep no state.
 */
package org.velriren.ee.commons;

import java.lang.reflect.Method;

public final class ClassUtils {

    private ClassUtils() {
    }

    /**
     * True if the class can be found, through the context class loader or else this class's loader.
     */
    public static boolean isPresent(String className) {
        return forNameWithDefault(className, null) != null;
    }

    /**
     * The class of that name, or the given default when it cannot be loaded.
     */
    public static Class<?> forNameWithDefault(String className, Class<?> defaultClass) {
        // The context loader comes first, so classes visible only to the application are found. It
        // may be null, in which case Class.forName uses the bootstrap loader.
        ClassLoader[] loaders = { Thread.currentThread().getContextClassLoader(), ClassUtils.class.getClassLoader() };
        for (ClassLoader loader : loaders) {
            try {
                // initialize is false, so a class's static initializers do not run just to check
                // whether it is present. Any Throwable, linkage errors included, falls through to
                // the next loader.
                return Class.forName(className, false, loader);
            } catch (Throwable t) {
                // try the next loader
            }
        }
        return defaultClass;
    }

    /**
     * Abbreviates the leading package segments to their first letter, first ones first, until the
     * name fits in maxLength: "org.velriren.ee.Foo" with 10 gives "o.v.e.Foo".
     */
    public static String shortenName(String name, int maxLength) {
        if (name == null || name.length() <= maxLength) {
            return name;
        }
        // The -1 limit keeps empty segments, so dots in odd places, such as a trailing one,
        // survive the rejoin.
        String[] parts = name.split("\\.", -1);
        int length = name.length();
        // The last segment is never shortened, and one-letter segments are skipped. Tracing
        // "org.velriren.ee.Foo" with 10: the length goes from 19 to 17 after "o", then to 10 after
        // "v". The loop then stops, giving "o.v.ee.Foo". If every package is shortened and the
        // name is still too long, the longer name is returned.
        for (int i = 0; i < parts.length - 1 && length > maxLength; i++) {
            if (parts[i].length() > 1) {
                length -= parts[i].length() - 1;
                parts[i] = parts[i].substring(0, 1);
            }
        }
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    /**
     * The class and its superclasses joined with '&gt;'.
     */
    public static String toStringHierarchy(Class<?> clazz) {
        StringBuilder sb = new StringBuilder();
        // Interfaces, primitives and Object have no superclass, so each yields its own name alone.
        // A null class yields an empty string.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            if (sb.length() != 0) {
                sb.append('>');
            }
            sb.append(c.getName());
        }
        return sb.toString();
    }

    /**
     * The method name with its parameter simple type names: "find(String,int)".
     */
    public static String toCompactString(Method method) {
        StringBuilder sb = new StringBuilder(method.getName()).append('(');
        Class<?>[] types = method.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            // Simple names drop the package, so types with the same simple name in different
            // packages print alike. Arrays print as, for example, "String[]".
            sb.append(types[i].getSimpleName());
        }
        return sb.append(')').toString();
    }
}
