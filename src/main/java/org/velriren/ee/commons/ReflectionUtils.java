/*
 * Offers static reflection helpers whose signatures use only this package's types, each passing
 * straight through to spring-core's ReflectionUtils. doWithFields adapts the local FieldCallback
 * to Spring's callback.
 */
package org.velriren.ee.commons;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection helpers, handing on to spring-core's ReflectionUtils.
 */
public final class ReflectionUtils {

    public interface FieldCallback {
        void doWith(Field field) throws IllegalArgumentException, IllegalAccessException;
    }

    private ReflectionUtils() {
    }

    /**
     * A declared method of the class, its superclasses or interfaces, whatever its visibility;
     * null if there is none.
     */
    public static Method findMethod(Class<?> clazz, String name) {
        return org.springframework.util.ReflectionUtils.findMethod(clazz, name);
    }

    /**
     * A null paramTypes matches a method of that name with any parameters, as Spring's lookup
     * does.
     */
    public static Method findMethod(Class<?> clazz, String name, Class<?>... paramTypes) {
        return org.springframework.util.ReflectionUtils.findMethod(clazz, name, paramTypes);
    }

    @SuppressWarnings("unchecked")
    public static <T> T invokeMethod(Method method, Object target) {
        // The result is cast unchecked to the caller's type, so a wrong type shows up as a
        // ClassCastException where the result is assigned.
        return (T) org.springframework.util.ReflectionUtils.invokeMethod(method, target);
    }

    /**
     * Calls back for each field of the class and its superclasses, static ones included.
     */
    public static void doWithFields(Class<?> clazz, final FieldCallback callback) {
        org.springframework.util.ReflectionUtils.doWithFields(clazz, new org.springframework.util.ReflectionUtils.FieldCallback() {
            @Override
            public void doWith(Field field) throws IllegalArgumentException, IllegalAccessException {
                // Each field is passed on as found; the callback must make a non-public field
                // accessible itself before reading it.
                callback.doWith(field);
            }
        });
    }

    public static void setField(Field field, Object target, Object value) {
        org.springframework.util.ReflectionUtils.setField(field, target, value);
    }
}
