/*
 * Extends HttpParameterInfo with the parameter's name and Java type.
 */
package org.velriren.ee.commons.discovery.api.model;

public interface HttpParameter extends HttpParameterInfo {

	public String getName();

	public Class<?> getParameterType();

}
