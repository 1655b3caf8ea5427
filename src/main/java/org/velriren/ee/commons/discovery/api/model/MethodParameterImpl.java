/*
 * Adapts org.velriren.ee.commons.MethodParameter to the MethodParameter interface by passing each
 * call to the wrapped instance. Two methods add behaviour. Parameter names are discovered lazily
 * from the local variable table when not yet known. The nested type is resolved one level deeper
 * without changing the wrapped object's nesting level.
 */
package org.velriren.ee.commons.discovery.api.model;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

import org.velriren.ee.commons.LocalVariableTableParameterNameDiscoverer;
import org.velriren.ee.commons.ResolvableType;
import org.velriren.ee.commons.TypeDescriptor;

public class MethodParameterImpl implements MethodParameter {

	org.velriren.ee.commons.MethodParameter methodParameter;

	public MethodParameterImpl(org.velriren.ee.commons.MethodParameter methodParameter) {
		this.methodParameter = methodParameter;
	}

	public Class<?> getParameterType() {
		return methodParameter.getParameterType();
	}

	public <A extends Annotation> A getParameterAnnotation(Class<A> annotatedType) {
		return methodParameter.getParameterAnnotation(annotatedType);
	}

	public Annotation[] getParameterAnnotations() {
		return methodParameter.getParameterAnnotations();
	}

	public Method getMethod() {
		return methodParameter.getMethod();
	}

	@Override
	public int getParameterIndex() {
		return methodParameter.getParameterIndex();
	}

	/**
	 * When no name is known yet, installs a LocalVariableTableParameterNameDiscoverer on the
	 * wrapped parameter and asks again. The discoverer stays installed, so later calls take the
	 * first branch.
	 */
	@Override
	public String getParameterName() {
		String parameterName = methodParameter.getParameterName();
		if (parameterName == null) {
			methodParameter.initParameterNameDiscovery(new LocalVariableTableParameterNameDiscoverer());
			return methodParameter.getParameterName();
		}
		return parameterName;
	}

	/**
	 * At nesting level 1 a copy is made and raised one level, so the type nested inside the
	 * declared type is resolved while the wrapped parameter stays at level 1. Any other level is
	 * used as it stands.
	 */
	@Override
	public Class<?> getNestedParameterType() {
		org.velriren.ee.commons.MethodParameter parameter = this.methodParameter;
		if (parameter.getNestingLevel() == 1) {
			parameter = new org.velriren.ee.commons.MethodParameter(parameter);
			parameter.increaseNestingLevel();
		}

		return parameter.getNestedParameterType();
	}

	@Override
	public Class<?> getDeclaringClass() {
		return methodParameter.getDeclaringClass();
	}

	@Override
	public Type getGenericParameterType() {
		return methodParameter.getGenericParameterType();
	}

	@Override
	public Class<?> getContainingClass() {
		return methodParameter.getContainingClass();
	}

	@Override
	public TypeDescriptor nested(int nestingLevel) {
		return TypeDescriptor.nested(methodParameter, nestingLevel);
	}

	@Override
	public ResolvableType getResolvableType() {
		return ResolvableType.forMethodParameter(methodParameter);
	}

}
