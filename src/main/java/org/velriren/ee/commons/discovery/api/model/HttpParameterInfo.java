/*
 * Minimal view of an HTTP parameter: whether it is required and its HttpParameterType.
 */
package org.velriren.ee.commons.discovery.api.model;

public interface HttpParameterInfo {

	public boolean isRequired();

	public HttpParameterType getType();

}
