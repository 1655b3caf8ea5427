/*
 * Supplies HTTP details as a single string through getHttpDetails.
 */
package org.velriren.ee.commons.app;

public interface HttpDetails {

	String getHttpDetails();

}
