/*
 * Gives static access to the repository set by DiscovererRepository.newInstance; get throws
 * NullPointerException before that call.
 */
package org.velriren.ee.commons.discovery;

import org.velriren.ee.commons.function.Supplier;

public class Discoverers {

	static Supplier<DiscovererRepository> repository;

	public static DiscovererRepository get() {
		return repository.get();
	}

}
