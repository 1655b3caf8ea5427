/*
 * Declares a lookup of HandlerSummary records by HandlerPattern or by HandlerMethod, a listing of
 * all summaries and a finalSetup hook.
 */
package org.velriren.ee.commons.discovery.api.model;

import java.util.List;

import org.velriren.ee.commons.discovery.HandlerMethod;
import org.velriren.ee.commons.discovery.HandlerPattern;

public interface EndpointDiscovererSummary {

	public abstract boolean hasSummary(HandlerPattern handlerPattern);

	public abstract HandlerSummary getSummary(HandlerPattern handlerPattern);

	public abstract HandlerSummary getSummary(HandlerMethod handlerMethod);

	public abstract List<HandlerSummary> getSummaries();

	public abstract void finalSetup();

}
