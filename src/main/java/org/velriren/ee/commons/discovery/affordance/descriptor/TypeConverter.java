package org.velriren.ee.commons.discovery.affordance.descriptor;

import org.velriren.ee.commons.TypeDescriptor;

/**
 * Interface for converting resolved object values into serialized string
 * representations of those objects.
 */
public interface TypeConverter {

    /**
     * Convert a resolved value into a string.
     *
     * @param value The value to be converted.
     * @param type The type of the value to be converted.
     * @return A string representation of the value.
     */
    String convert(Object value, TypeDescriptor type);

}
