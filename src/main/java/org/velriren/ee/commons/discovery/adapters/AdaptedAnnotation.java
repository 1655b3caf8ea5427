package org.velriren.ee.commons.discovery.adapters;

import java.lang.annotation.Annotation;

public class AdaptedAnnotation extends AdaptedObject<Annotation> {

	protected static final String VALUE = "value";

	/**
	 * Constructs the object from an annotation.
	 * 
	 * @param annotation
	 *            the annotation
	 */
	public AdaptedAnnotation(Annotation annotation) {
		super(annotation);
	}

	/**
	 * Reads the annotation's value member reflectively. The cast is unchecked, so a wrong T fails
	 * at the caller.
	 */
	public <T> T value() {
		return invoke(VALUE);
	}

}
