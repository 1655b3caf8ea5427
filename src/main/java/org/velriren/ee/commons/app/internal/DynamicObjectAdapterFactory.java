/*
 * Makes an object usable through an interface it does not implement by wrapping it in a JDK
 * dynamic proxy. Each call on the proxy finds a public method of the target with the same name and
 * parameter type names, invokes it reflectively, and rethrows whatever that method threw.
 */
package org.velriren.ee.commons.app.internal;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * Adapts an object to an interface it matches by method signature but does not implement, for
 * example the same interface loaded by another class loader.
 */
public class DynamicObjectAdapterFactory {

    private DynamicObjectAdapterFactory() {
    }

    /**
     * Returns the object itself when it already is a T, else a proxy that forwards each call to
     * the object's public method of the same name and parameter type names.
     */
    public static <T> T adapt(final Class<T> type, final Object target) {
        if (target == null || type.isInstance(target)) {
            // type.cast(null) returns null, so a null target gives null rather than a proxy.
            return type.cast(target);
        }
        // The proxy is defined in the interface's own class loader so that it is assignable to
        // type.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // The lookup runs on every call; nothing is cached. A missing match fails only
                // when that method is called, not when the proxy is made.
                Method delegate = find(target.getClass(), method);
                if (delegate == null) {
                    throw new UnsupportedOperationException(method.toString() + " not found in " + target.getClass().getName());
                }
                try {
                    delegate.setAccessible(true);
                    return delegate.invoke(target, args);
                } catch (InvocationTargetException e) {
                    // Unwraps the reflective wrapper so callers see the target's own exception.
                    throw e.getCause();
                }
            }
        }));
    }

    private static Method find(Class<?> clazz, Method method) {
        // Comparing type names rather than Class objects lets parameter types loaded by different
        // class loaders still match.
        String[] names = typeNames(method.getParameterTypes());
        for (Method candidate : clazz.getMethods()) {
            if (candidate.getName().equals(method.getName())
                    && Arrays.equals(names, typeNames(candidate.getParameterTypes()))) {
                return candidate;
            }
        }
        return null;
    }

    private static String[] typeNames(Class<?>[] types) {
        String[] names = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            names[i] = types[i].getName();
        }
        return names;
    }
}
