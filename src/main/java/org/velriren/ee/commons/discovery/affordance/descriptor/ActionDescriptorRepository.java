/*
 * Holds the action descriptors for one resource and finds them by HTTP method or by position. The
 * constructor keeps the caller's list itself, so later changes to that list show up here, while
 * getDescriptors hands out a read-only view.
 */
package org.velriren.ee.commons.discovery.affordance.descriptor;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import java8.util.stream.StreamSupport;

import org.velriren.ee.commons.discovery.api.model.InternalActionInputParameter;
import org.velriren.ee.commons.web.RequestMethod;
import org.velriren.services.ActionDescriptor;

public class ActionDescriptorRepository implements Iterable<ActionDescriptor<InternalActionInputParameter>> {

    private final List<ActionDescriptor<InternalActionInputParameter>> actionDescriptors;

    public ActionDescriptorRepository(final List<ActionDescriptor<InternalActionInputParameter>> actionDescriptors) {
        this.actionDescriptors = actionDescriptors;
    }

    public List<ActionDescriptor<InternalActionInputParameter>> getDescriptors() {
        return Collections.unmodifiableList(actionDescriptors);
    }

	/**
	 * Fills this repository once from another. It throws instead of replacing descriptors that
	 * already exist, and the backing list must accept additions.
	 */
	public void setIfEmpty(ActionDescriptorRepository repository) {
		if (actionDescriptors.isEmpty()) {
			actionDescriptors.addAll(repository.actionDescriptors);
		} else {
			throw new IllegalStateException("cannot redefine existing action descriptors");
		}
	}

	/**
	 * Throws IndexOutOfBoundsException when no descriptors are held.
	 */
	public ActionDescriptor<InternalActionInputParameter> getFirst() {
		return actionDescriptors.get(0);
	}

    public ActionDescriptor<InternalActionInputParameter> getActionDescriptor(final RequestMethod method) {
        return getActionDescriptor(method.toString());
    }

    /**
     * Returns the first match in list order, ignoring case, so "get" finds a "GET" descriptor.
     * Returns null when nothing matches.
     */
    public ActionDescriptor<InternalActionInputParameter> getActionDescriptor(final String method) {
        return StreamSupport.stream(actionDescriptors)
                .filter(ad -> ad.getHttpMethod().equalsIgnoreCase(method))
                .findFirst()
                .orElse(null);
    }

	@Override
	public Iterator<ActionDescriptor<InternalActionInputParameter>> iterator() {
		return actionDescriptors.iterator();
	}
	
	public int size() {
		return actionDescriptors.size();
	}
}
