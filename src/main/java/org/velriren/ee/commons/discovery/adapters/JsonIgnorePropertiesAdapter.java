package org.velriren.ee.commons.discovery.adapters;

import java.lang.annotation.Annotation;

public class JsonIgnorePropertiesAdapter extends AdaptedAnnotation {

	/**
	 * Constructs the object from an annotation.
	 * 
	 * @param annotation
	 *            the annotation
	 */
	public JsonIgnorePropertiesAdapter(Annotation annotation) {
		super(annotation);
	}

	public boolean allowSetters() {
		// The unboxing cast throws NullPointerException if the reflective call returns null.
		return (Boolean) invoke("allowSetters");

	}
}
