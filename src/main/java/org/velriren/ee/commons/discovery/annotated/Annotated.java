package org.velriren.ee.commons.discovery.annotated;

/**
 * Reduced Annotated abstraction
 */
public interface Annotated {

    /**
     * Returns the base name for this annotated field, parameter or method, see {@link java.lang.reflect.Field#getName()} and
     * {@link java.lang.reflect.Method#getName()}.
     * For a malformed method (property setter or getter)
     * returns the method name {@link java.lang.reflect.Method#getName()}.
     * 
     * @return the base name
     */
    public String getName();

    /**
     * Returns the declared type for this annotated field or parameter.
     * 
     * @return the declared type
     */
    public Class<?> getType();
}
