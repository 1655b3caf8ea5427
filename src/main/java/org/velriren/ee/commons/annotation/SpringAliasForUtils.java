/*
 * Reads the AliasFor annotation from a method by resolving its class by name under the
 * Packages.ORG_SPRINGFRAMEWORK package, with no direct reference to the class. getAliasFor wraps
 * any annotation it finds in AliasFor. AliasFor looks up the annotation's annotation, attribute
 * and value methods once and calls them reflectively on demand. Every reflective failure is logged
 * and turns into a null result, not a thrown exception.
 */
package org.velriren.ee.commons.annotation;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import org.velriren.ee.commons.Packages;
import org.velriren.ee.commons.ReflectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpringAliasForUtils {

    private static final Logger logger = LoggerFactory.getLogger("SpringAliasForUtils");

    @SuppressWarnings("unchecked")
    private static <T extends Annotation> Class<T> getAnnotationClass() {
        return (Class<T>) AnnotationUtils.getAnnotationClassByName(Packages.ORG_SPRINGFRAMEWORK.dotFormat(".core.annotation.AliasFor"));
    }

    
    public static AliasFor getAliasFor(Method method) {
        // The class is resolved on each call. A method without the annotation yields null here,
        // and so the method returns null.
        Annotation targetAnnotation = method.getAnnotation(getAnnotationClass());
        if(targetAnnotation != null) {
            return new AliasFor(targetAnnotation);
        }
        return null;
    }
    
    static class AliasFor {
        private final Annotation targetAnnotation;
        
        private Method annotation;
        private Method attribute;
        private Method value;

        public AliasFor(Annotation targetAnnotation) {
            this.targetAnnotation = targetAnnotation;
            try {
                // The lookups run against the annotation's runtime class, not its declared
                // interface. If any lookup throws, the error is logged and the remaining fields
                // stay null.
                this.annotation = ReflectionUtils.findMethod(targetAnnotation.getClass(), "annotation");
                this.attribute = ReflectionUtils.findMethod(targetAnnotation.getClass(), "attribute");
                this.value = ReflectionUtils.findMethod(targetAnnotation.getClass(), "value");
            } catch (Exception e) {
               logger.error("Error getting AliasFor methods", e);
            }
        }
        
        public Class<Annotation> annotation() {
            return invoke(annotation);
        }

        public String attribute() {
            return invoke(attribute);
        }

        public String value() {
            return invoke(value);
        }
        
        /**
         * Generic return so each accessor gets its own type without a cast. The cast is unchecked,
         * so a mismatched type fails only where the caller uses the value. Invocation errors are
         * logged with the method name, and null is returned.
         */
        private <T> T invoke(Method m) {
            try {
                return ReflectionUtils.invokeMethod(m, targetAnnotation);
            } catch (Exception e) {
                logger.error("Error invoking annotation method:" + m.getName(), e);
            }
            return null;
        }
    }
}
