/*
 * Gives uniform access to the inputs of one HTTP action, typed by the parameter implementation T
 * so callers get their own parameter class back. Name lookups cover the individual inputs, while
 * the request body and its flattened properties are read through separate methods.
 */
package org.velriren.services;

import java.util.Collection;
import java.util.List;

/**
 * The inputs of one HTTP action of an endpoint.
 */
public interface ActionDescriptor<T extends ActionInputParameter> {

    /**
     * The HTTP method name, such as "GET".
     */
    String getHttpMethod();

    /**
     * The request parameter, path variable, header or JSON parameter of that name, or null.
     */
    T getActionInputParameter(String name);

    Collection<String> getRequestParamNames();

    /**
     * The request body, or null when the action takes none.
     */
    T getRequestBody();

    /**
     * One parameter per readable property of the request body, named with dots.
     */
    List<T> getBodyParameters();
}
