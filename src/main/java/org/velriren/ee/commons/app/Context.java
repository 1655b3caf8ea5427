/*
 * Per-request working state: the application, request and response, a caller spot, and an
 * identity-keyed cache. The copy constructor duplicates the cache map so a copy can add entries
 * without touching the source. application(...) and clear reset the caller spot.
 */
package org.velriren.ee.commons.app;

import java.util.IdentityHashMap;
import java.util.Map;

import org.velriren.ee.commons.analyzers.AttackBlocked;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.analyzers.HttpResponse;
import org.velriren.ee.commons.app.model.DevtoolData;

/**
 * Context for tracking and maintaining intermediate data.
 *
 */
public final class Context {

	// basic info attributes
	Application application;
	HttpRequest request;
	HttpResponse response;

	// spot for identifying multiple contexts within one request
	long callerSpot;

	// request data
	Boolean isFilterExecuted;
	DevtoolData devtoolData;
	Map<Object, Object> cachedData;
	AttackBlocked exception;

	public Context() {
	}

	/**
	 * Init the context from given data.
	 * 
	 */
	public Context(Application application, HttpRequest request,
			HttpResponse response) {
		this.application = application;
		this.request = request;
		this.response = response;
	}

	public Context(Context context) {
		// A null source leaves every field at its default.
		if (context == null) {
			return;
		}
		this.application = context.application;
		this.request = context.request;
		this.response = context.response;
		if (context.cachedData != null) {
			for (Map.Entry<Object, Object> entry : context.cachedData.entrySet()) {
				// Entries go into a new map, but keys and values themselves are shared with the
				// source.
				putCacheData(entry.getKey(), entry.getValue());
			}
		}
		this.devtoolData = context.devtoolData;
		this.isFilterExecuted = context.isFilterExecuted;
		this.callerSpot = context.callerSpot;
		this.exception = context.exception;
	}

	public Application getApplication() {
		return application;
	}

	public HttpRequest getRequest() {
		return request;
	}

	/**
	 * Get cached data from this context.
	 * 
	 */
	@SuppressWarnings("unchecked")
	public <T> T getCacheData(Object key) {
		// The cast is unchecked, so a wrong type surfaces as ClassCastException at the caller.
		// Returns null when nothing was ever cached.
		return cachedData != null ? (T) cachedData.get(key) : null;
	}

	/**
	 * Store cached data in this context, keyed by identity.
	 */
	public void putCacheData(Object key, Object value) {
		if (cachedData == null) {
			// Created lazily. Keys compare by identity, so two equal but distinct String keys are
			// stored as separate entries.
			cachedData = new IdentityHashMap<Object, Object>();
		}
		this.cachedData.put(key, value);
	}

	Context application(Application app) {
		// Long.MIN_VALUE marks the caller spot as unset whenever the application is reassigned.
		callerSpot = Long.MIN_VALUE;
		this.application = app;
		return this;
	}

	/**
	 * Resets the application, caller spot, request and response. The cache, devtool data, filter
	 * flag and exception stay as they are.
	 */
	public void clear() {
		application(null);
		this.request = null;
		this.response = null;
	}

}
