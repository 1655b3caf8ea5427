package org.velriren.ee.commons.discovery.adapters;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;

import org.velriren.ee.commons.annotation.AnnotationUtils;

public class AdaptedAnnotationUtils {

	/**
	 * Finds an annotation on the supplied element, returning it adapted to the requested adapter.
	 * 
	 * @param element
	 *            the element
	 * @param annotationType
	 *            the annotation type
	 * @param adapterType
	 *            the adapter type
	 * @return the adapted annotation, or null if none can be found
	 */
	public static <Ad, An extends Annotation> Ad findAnnotation(AnnotatedElement element, Class<An> annotationType,
			Class<Ad> adapterType) {
		// Uses the AnnotationUtils search, unlike getAnnotation below, which asks the element
		// directly.
		An annotation = AnnotationUtils.findAnnotation(element, annotationType);

		return build(annotation, adapterType);
	}

	/**
	 * Returns the provided annotation on the supplied element, adapted to the desired type.
	 * 
	 * @param element
	 *            the element
	 * @param annotationType
	 *            the annotation type
	 * @param adapterType
	 *            the adapter type
	 * @return the adapted annotation, or null if it cannot be found
	 */
	public static <Ad, An extends Annotation> Ad getAnnotation(AnnotatedElement element, Class<An> annotationType,
			Class<Ad> adapterType) {
		An annotation = element.getAnnotation(annotationType);

		return build(annotation, adapterType);
	}

	private static <Ad, An extends Annotation> Ad build(An an, Class<Ad> adapterType) {
		if (an != null) {
			try {
				// adapterType needs a public constructor taking exactly one Annotation, as every
				// adapter in this package declares.
				return adapterType.getConstructor(Annotation.class).newInstance(an);
			}
			catch (Exception e) {
				return null;
			}
		}
		return null;
	}

}
