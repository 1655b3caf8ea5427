/*
 * Declares a reported flag that can be read and set.
 */
package org.velriren.ee.commons.discovery;

public interface Reportable {

	boolean isReported();

	void setReported(boolean reported);

}
