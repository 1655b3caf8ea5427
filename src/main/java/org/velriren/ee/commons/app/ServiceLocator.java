package org.velriren.ee.commons.app;

/**
 * Provides access to services in any part of the application.
 */
public interface ServiceLocator {

	/**
	 * Returns null for every class, so callers must handle null.
	 */
	public static final ServiceLocator EMPTY = new ServiceLocator() {

		@Override
		public <T> T getService(final Class<T> paramClass) {
			return null;
		}
	};

	/**
	 * Retrieves a service or null if it has not been registered.
	 * @param serviceClass type of the requested service
	 * @return the service, or null
	 */
	public <T> T getService(Class<T> serviceClass);


}
