/*
 * Describes a property through its key string and its default value.
 */
package org.velriren.ee.commons.installer;

public interface EnvProperty {

    public String getKey();
    public String getDefaultValue();

}
