/*
 * Wraps any object and calls its getContent method reflectively by name.
 */
package org.velriren.ee.commons.discovery.adapters;

public class ResourceHateoasAdapter extends AdaptedObject<Object> {

	public ResourceHateoasAdapter(Object target) {
		super(target);
	}

	public Object getContent() {
		return invoke("getContent");
	}

}
