/*
 * Annotation that stays visible at runtime and goes on types. It lists which classifier targets,
 * names or values, the annotated class serves, and the list is empty by default.
 */
package org.velriren.ee.commons.agent.services.sensitive;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface CheckerTarget {
    Classifier.Target[] forTarget() default {};
}
