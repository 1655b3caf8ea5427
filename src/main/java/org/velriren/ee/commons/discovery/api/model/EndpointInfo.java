/*
 * Holds a matched HandlerPattern together with the path variable values extracted for it, in final
 * fields with getters and a readable toString.
 */
package org.velriren.ee.commons.discovery.api.model;

import java.util.Map;

import org.velriren.ee.commons.discovery.HandlerPattern;

public class EndpointInfo {

	final HandlerPattern handler;

	final Map<String, String> pathVariables;

	/**
	 * The map is stored as given, not copied, so later changes the caller makes to it show through
	 * getPathVariables.
	 */
	public EndpointInfo(HandlerPattern handler, Map<String, String> pathVariables) {
		this.handler = handler;
		this.pathVariables = pathVariables;
	}

	public HandlerPattern getHandler() {
		return handler;
	}

	public Map<String, String> getPathVariables() {
		return pathVariables;
	}

	@Override
	public String toString() {
		return "EndpointInfo [handler=" + handler + ", pathVariables=" + pathVariables + "]";
	}

}
