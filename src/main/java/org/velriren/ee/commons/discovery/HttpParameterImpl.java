/*
 * Stores an HTTP parameter's kind, name, required flag and Java type in final fields and returns
 * them unchanged from its getters.
 */
package org.velriren.ee.commons.discovery;

import org.velriren.ee.commons.discovery.api.model.HttpParameter;
import org.velriren.ee.commons.discovery.api.model.HttpParameterType;

public class HttpParameterImpl implements HttpParameter {

	private final HttpParameterType type;
	private final boolean required;
	private final String name;
	private final Class<?> parameterType;

	public HttpParameterImpl(HttpParameterType type, String name, boolean required) {
		// Leaves the Java type null, so getParameterType returns null for parameters built this
		// way.
		this(type, name, required, null);
	}

	public HttpParameterImpl(HttpParameterType type, String name, boolean required, Class<?> parameterType) {
		this.type = type;
		this.name = name;
		this.required = required;
		this.parameterType = parameterType;
	}

	@Override
	public boolean isRequired() {
		return required;
	}

	@Override
	public HttpParameterType getType() {
		return type;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Class<?> getParameterType() {
		return parameterType;
	}

}
