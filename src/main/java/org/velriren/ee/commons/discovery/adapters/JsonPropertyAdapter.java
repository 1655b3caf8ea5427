package org.velriren.ee.commons.discovery.adapters;

import java.lang.annotation.Annotation;

public class JsonPropertyAdapter extends AdaptedAnnotation {

	/**
	 * Constructs the object from an annotation.
	 * 
	 * @param annotation
	 *            the annotation
	 */
	public JsonPropertyAdapter(Annotation annotation) {
		super(annotation);
	}

	public boolean isWriteOnly() {
		Enum<?> type = (Enum<?>) invoke("access");
		// Compared by constant name so the enum class itself is not referenced; a null access
		// gives "null" and false.
		return "WRITE_ONLY".equals(String.valueOf(type));
	}

}
