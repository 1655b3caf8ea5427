package org.velriren.ee.commons.annotation;

/**
 * spring-core's AnnotatedElementUtils: merged lookup through meta-annotations and AliasFor.
 */
public abstract class AnnotatedElementUtils extends org.springframework.core.annotation.AnnotatedElementUtils {
}
