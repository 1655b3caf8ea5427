package org.velriren.ee.commons.discovery;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import org.velriren.ee.commons.MethodParameter;
import org.velriren.ee.commons.annotation.AnnotatedElementUtils;
import org.velriren.ee.commons.discovery.api.model.MethodParameterImpl;

/**
 * User defined custom handler method.
 *
 * <p>
 * Encapsulates information about a bean method consisting of a {@linkplain #getBeanType() bean type} and a
 * {@linkplain #getMethod() method}. Provides convenient access to method parameters, the method return value, method
 * annotations, etc.
 * </p>
 * 
 * @see HandlerMethod
 */
public class CustomHandlerMethod extends AbstractHandlerMethod {

	private final Class<?> beanType;
	private final Method method;

	/**
	 * The return type is built with index -1 and the parameters with indexes 0..n-1. Only the
	 * parameters get beanType as their containing class.
	 */
	public CustomHandlerMethod(Class<?> beanType, Method meth) {
		this.beanType = beanType;
		this.method = meth;

		this.returnType = new MethodParameterImpl(MethodParameter.forExecutable(meth, -1));
		// The length is the method's parameter count, so a no-argument method gets an empty array,
		// never null.
		this.parameters = new org.velriren.ee.commons.discovery.api.model.MethodParameter[meth.getParameterTypes().length];
		for (int index = 0; index < this.parameters.length; index++) {
			this.parameters[index] = new MethodParameterImpl(MethodParameter.forExecutable(meth, index)
			        .withContainingClass(beanType));
		}

	}

	/**
	 * Return the merged annotation of the given type on the method.
	 * 
	 * @param annotationType
	 *            the annotation type
	 * @return the annotation, or null if not found
	 */
	@Override
	public <T extends Annotation> T getMethodAnnotation(Class<T> annotationType) {
		// Merged lookup on the method; returns null when the annotation is absent.
		return AnnotatedElementUtils.findMergedAnnotation(this.method, annotationType);
	}

	@Override
	public Class<?> getBeanType() {
		return beanType;
	}

	@Override
	public Method getMethod() {
		return method;
	}

}
