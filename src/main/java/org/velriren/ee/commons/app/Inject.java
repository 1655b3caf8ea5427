/*
 * Runtime-retained annotation for fields and types, with an optional serviceName attribute that
 * defaults to empty.
 */
package org.velriren.ee.commons.app;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.FIELD, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface Inject {

	String serviceName() default "";

}
