/*
 * Reflection helpers that find annotated fields and methods on a bean class and turn them into
 * property names and types. Each singular find returns the first match of the matching plural
 * search, so a subclass member wins over an inherited one. getPropertyName and getMethodType give
 * a member's name and type, and findAnnotated combines them into Annotated entries.
 */
package org.velriren.ee.commons.discovery;

import java.beans.Introspector;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.velriren.ee.commons.discovery.adapters.AdaptedAnnotationUtils;
import org.velriren.ee.commons.discovery.adapters.DiscoveryClasses;
import org.velriren.ee.commons.discovery.adapters.JsonPropertyAdapter;
import org.velriren.ee.commons.discovery.annotated.Annotated;
import org.velriren.ee.commons.function.Predicate;

/**
 * Reflection over bean properties. Every search walks the class and its superclasses, Object
 * excluded, declared members first; non-public members are included.
 */
public class BeanPropertyUtils {

    /**
     * Accepts everything; lets the two-argument findField reuse the predicate form.
     */
    private static final Predicate<Object> ANY = new Predicate<Object>() {
        @Override
        public boolean test(Object value) {
            return true;
        }
    };

    /**
     * Maps a primitive to its wrapper, int to Integer, and returns other classes unchanged.
     */
    public static Class<?> primitiveToWrapper(Class<?> clazz) {
        return org.springframework.util.ClassUtils.resolvePrimitiveIfNecessary(clazz);
    }

    /**
     * Subclass fields come before superclass fields; within one class, getDeclaredFields has no
     * set order. Only annotations present on the field itself count.
     */
    public static List<Field> findFields(Class<?> clazz, Class<? extends Annotation> annotation) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(annotation)) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /**
     * Bridge methods are included: javac copies the annotations of a method to its bridges.
     */
    public static List<Method> findMethods(Class<?> clazz, Class<? extends Annotation> annotation) {
        List<Method> methods = new ArrayList<Method>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(annotation)) {
                    methods.add(method);
                }
            }
        }
        return methods;
    }

    public static Field findField(Class<?> clazz, Class<? extends Annotation> annotation) {
        return findField(clazz, annotation, ANY);
    }

    /**
     * The first field carrying the annotation that the predicate accepts, or null.
     */
    public static Field findField(Class<?> clazz, Class<? extends Annotation> annotation, Predicate<? super Field> predicate) {
        // Only annotated fields reach the predicate, searched subclass first.
        for (Field field : findFields(clazz, annotation)) {
            if (predicate.test(field)) {
                return field;
            }
        }
        return null;
    }

    public static Method findMethod(Class<?> clazz, Class<? extends Annotation> annotation, Predicate<? super Method> predicate) {
        for (Method method : findMethods(clazz, annotation)) {
            if (predicate.test(method)) {
                return method;
            }
        }
        return null;
    }

    /**
     * The first method the predicate accepts, or null.
     */
    public static Method findMethod(Class<?> clazz, Predicate<? super Method> predicate) {
        // Unlike the other searches, every declared method is offered to the predicate, with no
        // annotation needed.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (predicate.test(method)) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * The JSON name given with @JsonProperty, else the bean property name: getCustomerId,
     * isCustomerId and setCustomerId give "customerId". Other methods give their own name.
     */
    public static String getPropertyName(Method method) {
        // A non-empty @JsonProperty value takes precedence over the bean naming.
        String name = getJsonName(method);
        if (name != null) {
            return name;
        }
        String methodName = method.getName();
        // Prefixes are tried in the order get, is, set. A bare "get" keeps its name because of the
        // length check. getURL gives "URL", since decapitalize keeps a leading pair of capitals.
        for (String prefix : new String[] { "get", "is", "set" }) {
            if (methodName.startsWith(prefix) && methodName.length() > prefix.length()) {
                return Introspector.decapitalize(methodName.substring(prefix.length()));
            }
        }
        return methodName;
    }

    public static String getPropertyName(Field field) {
        String name = getJsonName(field);
        return name != null ? name : field.getName();
    }

    /**
     * Reads the annotation through the adapter with the JsonProperty class supplied by
     * DiscoveryClasses. An empty value is treated as absent, so the caller falls back to the
     * member's own name.
     */
    private static String getJsonName(java.lang.reflect.AnnotatedElement element) {
        JsonPropertyAdapter json = AdaptedAnnotationUtils.getAnnotation(element, DiscoveryClasses.INSTANCE.getJsonProperty(),
                JsonPropertyAdapter.class);
        if (json != null) {
            String value = json.value();
            if (value != null && value.length() > 0) {
                return value;
            }
        }
        return null;
    }

    /**
     * The property type: the parameter type of a setter, else the return type.
     */
    public static Class<?> getMethodType(Method method) {
        // Only a one-parameter void method counts as a setter: setName(String) gives String, and a
        // fluent setter returning its owner gives the owner type. A void method with no parameter
        // gives void.class.
        if (method.getParameterTypes().length == 1 && method.getReturnType() == void.class) {
            return method.getParameterTypes()[0];
        }
        return method.getReturnType();
    }

    /**
     * Fields and methods carrying the annotation, as property name and type.
     */
    public static List<Annotated> findAnnotated(Class<?> clazz, Class<? extends Annotation> annotation) {
        // Fields are listed before methods, each group in the order of its find search.
        List<Annotated> annotated = new ArrayList<Annotated>();
        for (Field field : findFields(clazz, annotation)) {
            annotated.add(new SimpleAnnotated(getPropertyName(field), field.getType()));
        }
        for (Method method : findMethods(clazz, annotation)) {
            annotated.add(new SimpleAnnotated(getPropertyName(method), getMethodType(method)));
        }
        return annotated;
    }

    /**
     * The field of that name carrying the annotation, or null.
     */
    public static Field getAnnotatedField(String propertyName, Class<?> clazz, Class<? extends Annotation> annotation)
            throws NoSuchFieldException {
        // Matches the Java field name, not the JSON name that getPropertyName would give.
        for (Field field : findFields(clazz, annotation)) {
            if (field.getName().equals(propertyName)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Immutable name and type pair returned by findAnnotated.
     */
    private static class SimpleAnnotated implements Annotated {
        private final String name;
        private final Class<?> type;

        SimpleAnnotated(String name, Class<?> type) {
            this.name = name;
            this.type = type;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Class<?> getType() {
            return type;
        }
    }
}
