/*
 * Holds one ServiceRegistryImpl, created when the class loads, and exposes it to the whole
 * application.
 */
package org.velriren.ee.commons.app;

import org.velriren.ee.commons.app.internal.ServiceRegistryImpl;

/**
 * Retrieves the platform ServiceRegistry.
 */
public final class ServiceRegistryFactory {

	private static final ServiceRegistry registry = new ServiceRegistryImpl();

	private ServiceRegistryFactory() {
	}

	public static final ServiceRegistry get() {
		return registry;
	}

	/**
	 * Returns null when nothing is registered for the class.
	 */
	public static final <T> T get(final Class<T> service) {
		return registry.getService(service);
	}

}
