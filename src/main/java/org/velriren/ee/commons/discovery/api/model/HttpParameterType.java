/*
 * Kinds of HTTP-bound variables. toString gives a display label, for example PARAM prints
 * RequestParam, while EntityVarInfo warnings use the lower-cased name() instead.
 */
package org.velriren.ee.commons.discovery.api.model;

public enum HttpParameterType {
	PATH_VARIABLE, PARAM, JSONPARAM, HEADER, BODY, NESTED;

	@Override
	public String toString() {
		switch (this) {
		case BODY:
			return "RequestBody";
		case PATH_VARIABLE:
			return "PathVariable";
		case PARAM:
			return "RequestParam";
		case JSONPARAM:
			return "JsonRequestParam";
		case HEADER:
			return "RequestHeader";
		default:
			return "Nested";
		}
	}
}
