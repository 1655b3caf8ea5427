/*
 * Adds to spring-core's AnnotationUtils a lookup of annotation types by class name. It falls back
 * to OptionalFeature when the class is missing, fails to link, or is not an annotation.
 */
package org.velriren.ee.commons.annotation;

import java.lang.annotation.Annotation;

import org.velriren.ee.commons.OptionalFeature;

/**
 * spring-core's AnnotationUtils, plus the lookup of optional annotation types by name.
 */
public abstract class AnnotationUtils extends org.springframework.core.annotation.AnnotationUtils {

    /**
     * Never null: an annotation type that cannot be loaded gives OptionalFeature, which no element
     * carries.
     */
    @SuppressWarnings("unchecked")
    public static Class<? extends Annotation> getAnnotationClassByName(String className) {
        try {
            // Class.forName also initializes the class, using the class loader of this class.
            Class<?> clazz = Class.forName(className);
            if (clazz.isAnnotation()) {
                return (Class<? extends Annotation>) clazz;
            }
        }
        catch (ClassNotFoundException | LinkageError e) {
            // optional library absent
        }
        return OptionalFeature.class;
    }
}
