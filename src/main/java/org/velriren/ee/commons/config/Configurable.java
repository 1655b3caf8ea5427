/*
 * Lets an item's settings be applied from, and exported to, a flat String-to-String map holding
 * one entry per property.
 */
package org.velriren.ee.commons.config;

import java.util.Map;

/**
 * An item whose settings are read and written as a flat map of properties.
 */
public interface Configurable {

    void setProperties(Map<String, String> properties);

    Map<String, String> getProperties();
}
