/*
 * Tells single-valued Java types from containers. For example, String or a plain bean counts as
 * single, while int[], List and HashMap do not.
 */
package org.velriren.ee.commons.discovery.affordance;

import java.util.Collection;
import java.util.Map;

/**
 * Kinds of Java types as values of a request.
 */
public class DataType {

    /**
     * True unless the type holds several values (array, collection or map).
     */
    public static boolean isSingleValueType(Class<?> clazz) {
        return !(clazz.isArray() || Collection.class.isAssignableFrom(clazz) || Map.class.isAssignableFrom(clazz));
    }
}
