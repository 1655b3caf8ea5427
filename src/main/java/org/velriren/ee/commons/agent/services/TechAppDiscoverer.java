package org.velriren.ee.commons.agent.services;

import org.velriren.ee.commons.discovery.api.ApplicationHandler;

/**
 * Classes implementing this interface should analyze a specific framework/library in order to
 * find registered (known / used) routes and consolidate them into a top-level context.
 * 
 *
 */
public interface TechAppDiscoverer<T> {
	
	/**
	 * COVERAGE is the only feature. Callers ask before relying on it.
	 */
	boolean supports(ApiDiscovererFeature api);
	
	void registerAgentBridge(AppDiscoverer2AgentBridge bridge);
	
	/**
	 * T is the framework-specific context the implementation knows how to inspect.
	 */
	void processMainContext(T context);

	ApplicationHandler findApplicationInfo();
	
	enum ApiDiscovererFeature {
		COVERAGE
	}
}
