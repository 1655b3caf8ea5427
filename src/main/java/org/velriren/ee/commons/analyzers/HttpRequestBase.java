/*
 * Minimal request view: URI, URI without context path, context path and method.
 */
package org.velriren.ee.commons.analyzers;

public interface HttpRequestBase {

	String getUri();

	String getUriWithoutContextPath();

	String getContextPath();

	String getMethod();

}
