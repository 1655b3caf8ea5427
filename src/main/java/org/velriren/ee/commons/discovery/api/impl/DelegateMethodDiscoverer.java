/*
 * Asks each listed discoverer in turn for a method's HTTP methods and uses the first non-empty
 * answer. When none answers, the base class default of GET applies.
 */
package org.velriren.ee.commons.discovery.api.impl;

import java.lang.reflect.Method;
import java.util.List;

import org.velriren.ee.commons.CollectionUtils;
import org.velriren.ee.commons.web.RequestMethod;

public class DelegateMethodDiscoverer extends BaseHttpMethodDiscoverer {
	private final List<AbstractHTTPMethodDiscoverer> discoverers;

	public DelegateMethodDiscoverer(List<AbstractHTTPMethodDiscoverer> discoverers) {
		this.discoverers = discoverers;
	}

	@Override
	public List<RequestMethod> getMethods(Method m) {
		for (AbstractHTTPMethodDiscoverer d : discoverers) {
			List<RequestMethod> methods = d.doGetMethods(m);
			// An empty answer counts as no answer, so [] from the first and [POST] from the second
			// yields [POST].
			if (!CollectionUtils.isEmpty(methods)) {
				return methods;
			}
		}
		return super.getMethods(m);
	}

}
