package org.velriren.ee.commons.discovery.adapters;

import org.velriren.ee.commons.ReflectionUtils;

public class AdaptedObject<T> {

	T target;

	/**
	 * Constructs the object from a target object.
	 * 
	 * @param target
	 *            the target
	 */
	public AdaptedObject(T target) {
		this.target = target;
	}

	/**
	 * Finds the method by name on the target's runtime class and invokes it with no arguments; the
	 * result cast is unchecked.
	 */
	protected <T> T invoke(String method) {
		return (T) ReflectionUtils.invokeMethod(ReflectionUtils.findMethod(target.getClass(), method), target);
	}

}
