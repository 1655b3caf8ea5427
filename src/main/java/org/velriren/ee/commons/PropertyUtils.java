/*
 * getProperties walks the given fields in order and builds a map from prefixed keys to string
 * values. setProperties walks a field list the same way, looks up each prefixed key, converts the
 * string to the target type and stores it. Both share the field filter, the public accessor lookup
 * and an invoke helper that unwraps the accessor's exceptions. The caller chooses both the fields
 * and the prefix, so values round-trip only when both sides use the same list and prefix.
 */
package org.velriren.ee.commons;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes bean properties as strings, for the (de)serialization of predicates and
 * transformations. A property is read through its public getter, else its field, and written
 * through its public setter, else its field. Fields without a getter are taken only when their
 * type converts from a string.
 */
public final class PropertyUtils {

    private PropertyUtils() {
    }

    public static Map<String, String> getProperties(List<Field> fields, String prefix, Object target, boolean skipNulls)
            throws IllegalArgumentException, IllegalAccessException {
        // Keys follow the field list's order; a later field with the same name overwrites the
        // value but keeps the first position.
        Map<String, String> properties = new LinkedHashMap<String, String>();
        for (Field field : fields) {
            if (!isProperty(field)) {
                continue;
            }
            Object value;
            Method getter = accessor(target.getClass(), "get", field.getName(), 0);
            // A boolean or Boolean field tries isX only when no getX getter exists.
            if (getter == null && (field.getType() == boolean.class || field.getType() == Boolean.class)) {
                getter = accessor(target.getClass(), "is", field.getName(), 0);
            }
            if (getter != null) {
                value = invoke(getter, target);
            } else if (isSimple(field.getType())) {
                field.setAccessible(true);
                value = field.get(target);
            } else {
                continue;
            }
            // With skipNulls false, a null value stays as a key mapped to null, and setProperties
            // later writes that null back.
            if (value != null || !skipNulls) {
                properties.put(prefix + field.getName(), value == null ? null : String.valueOf(value));
            }
        }
        return properties;
    }

    public static void setProperties(List<Field> fields, String prefix, Object target, Map<String, String> properties)
            throws IllegalAccessException {
        for (Field field : fields) {
            String key = prefix + field.getName();
            // Only keys present in the map are written, so absent properties keep their current
            // value. A key present with a null value writes null, which fails for a primitive
            // type.
            if (!isProperty(field) || !properties.containsKey(key)) {
                continue;
            }
            String value = properties.get(key);
            Method setter = accessor(target.getClass(), "set", field.getName(), 1);
            if (setter != null) {
                // The string is converted to the setter's parameter type, not the field's, so a
                // setter may take a different type than the field that shares its name.
                invoke(setter, target, convert(value, setter.getParameterTypes()[0]));
            } else {
                field.setAccessible(true);
                field.set(target, convert(value, field.getType()));
            }
        }
    }

    private static boolean isProperty(Field field) {
        return !Modifier.isStatic(field.getModifiers()) && !field.isSynthetic();
    }

    private static boolean isSimple(Class<?> type) {
        return type.isPrimitive() || type == String.class || Number.class.isAssignableFrom(type) || type == Boolean.class
                || type == Character.class || type.isEnum();
    }

    private static Method accessor(Class<?> clazz, String kind, String name, int parameters) {
        String methodName = kind + StringUtils.capitalize(name);
        for (Method method : clazz.getMethods()) {
            // getMethods covers public methods only, inherited ones included, so non-public
            // accessors are never found and the field path is used instead.
            if (method.getName().equals(methodName) && method.getParameterTypes().length == parameters
                    && !Modifier.isStatic(method.getModifiers())) {
                return method;
            }
        }
        return null;
    }

    private static Object invoke(Method method, Object target, Object... args) throws IllegalAccessException {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Unchecked causes are rethrown as they are; checked causes and Errors are wrapped in
            // IllegalStateException.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException(cause);
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object convert(String value, Class<?> type) {
        // Numbers, booleans and enums are parsed after trimming: " 42 " converted to an int gives
        // 42. Boolean.valueOf gives false for anything but "true" in any case, so "yes" gives
        // false. A char takes the first character without trimming, and an empty string gives
        // null.
        if (value == null || type == String.class || type == Object.class) {
            return value;
        }
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(value.trim());
        }
        if (type == long.class || type == Long.class) {
            return Long.valueOf(value.trim());
        }
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(value.trim());
        }
        if (type == char.class || type == Character.class) {
            return value.isEmpty() ? null : Character.valueOf(value.charAt(0));
        }
        if (type == double.class || type == Double.class) {
            return Double.valueOf(value.trim());
        }
        if (type == float.class || type == Float.class) {
            return Float.valueOf(value.trim());
        }
        if (type == short.class || type == Short.class) {
            return Short.valueOf(value.trim());
        }
        if (type == byte.class || type == Byte.class) {
            return Byte.valueOf(value.trim());
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(value.trim());
        }
        if (type == BigInteger.class) {
            return new BigInteger(value.trim());
        }
        if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, value.trim());
        }
        throw new IllegalArgumentException("Cannot convert '" + value + "' to " + type.getName());
    }
}
