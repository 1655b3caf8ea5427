/*
 * Declares a source of suggestions of type T computed from an argument list, with its parameter
 * names and a settable suggestion type.
 */
package org.velriren.ee.commons.discovery;

import java.util.List;

import org.velriren.services.Suggest;
import org.velriren.services.SuggestType;

public interface PossibleValuesResolver<T> {

	String[] getParams();

	List<Suggest<T>> getValues(List<?> arguments);

	SuggestType getType();

	void setType(SuggestType type);

}
