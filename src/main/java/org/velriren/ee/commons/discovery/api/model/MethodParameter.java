/*
 * Reflective view of one handler method parameter: its type, annotations, owning method, index,
 * name, nested, generic and containing types. MethodParameterImpl implements it by delegating to
 * org.velriren.ee.commons.MethodParameter.
 */
package org.velriren.ee.commons.discovery.api.model;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

import org.velriren.ee.commons.ResolvableType;
import org.velriren.ee.commons.TypeDescriptor;

/**
 * Handler method parameter view that keeps callers independent of
 * org.velriren.ee.commons.MethodParameter.
 */
public interface MethodParameter {

	public Class<?> getParameterType();

	public <A extends Annotation> A getParameterAnnotation(Class<A> annotatedType);

	public Annotation[] getParameterAnnotations();

	public Method getMethod();

	public int getParameterIndex();

	public String getParameterName();

	public Class<?> getNestedParameterType();

	public Class<?> getDeclaringClass();

	public Type getGenericParameterType();

	public Class<?> getContainingClass();

	/**
	 * Builds a type descriptor for the parameter at the given nesting level.
	 */
	public TypeDescriptor nested(int nestingLevel);

	public ResolvableType getResolvableType();

}
