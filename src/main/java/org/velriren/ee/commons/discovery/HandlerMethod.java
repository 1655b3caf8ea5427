package org.velriren.ee.commons.discovery;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import org.velriren.ee.commons.discovery.api.model.MethodParameter;

/**
 * Reflective view of a handler: bean type, Method, parameters and resolved return class.
 */
public interface HandlerMethod {

	/**
	 * Returns the annotation of the given type on the method, or null if not found.
	 */
	<T extends Annotation> T getMethodAnnotation(Class<T> annotationType);

	public Class<?> getBeanType();

	public Method getMethod();

	public MethodParameter[] getMethodParameters();

	public Class<?> getReturnClass();

}
