/*
 * Holds one process-wide ServiceLocator in a static field, starting as ServiceLocator.EMPTY until
 * setLocator replaces it.
 */
package org.velriren.ee.commons.discovery;

import org.velriren.ee.commons.app.ServiceLocator;

public class RequestServiceLocator {
	
	static ServiceLocator locator = ServiceLocator.EMPTY;

	public static ServiceLocator getLocator() {
		return locator;
	}

	public static void setLocator(ServiceLocator locator) {
		RequestServiceLocator.locator = locator;
	}

}
