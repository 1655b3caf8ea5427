/*
 * Describes one action input in enough detail to render or check an HTML form field. It gives the
 * input's request name and declared name, its Java type and whether it is required. It also gives
 * the HTML input type, the constraints that are set, its current value as text, and whether it
 * holds several values.
 */
package org.velriren.services;

import java.util.Map;

/**
 * One input of an action (request parameter, path variable, header, body or body field).
 */
public interface ActionInputParameter {

    /**
     * Name in the request; body fields are dotted paths such as "account.id".
     */
    String getName();

    /**
     * Name of the parameter as declared by its type.
     */
    String getParameterName();

    Class<?> getParameterType();

    boolean isRequired();

    /**
     * HTML input type of the value, or null when none applies.
     */
    Type getHtmlInputFieldType();

    /**
     * Constraints such as "min", "max", "step", "minLength", "maxLength" and "pattern"; only those
     * that are set.
     */
    Map<String, Object> getInputConstraints();

    /**
     * The value as text, or null without a value.
     */
    String getValueFormatted();

    boolean isArrayOrCollection();
}
