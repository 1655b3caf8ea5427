/*
 * Names three limits with default values, and reads or writes each one in a caller-supplied map
 * under its property name.
 */
package org.velriren.ee.commons.analyzers.bytecode;

import java.util.Map;

public enum UntrustedDeserializationProperty {
  MAX_TIME("maxTime", 10),
  MAX_OBJECTS("maxObjects", 0),
  MAX_HASH_CALLS("maxHashCalls", 100000);

  public final String propertyName;
  public final Object defaultValue;

  private UntrustedDeserializationProperty(String name, Object defaultValue) {
    this.propertyName = name;
    this.defaultValue = defaultValue;
  }

  /**
   * Unchecked cast; a missing key gives null rather than defaultValue.
   */
  public <E> E getValue(Map<String, Object> properties) {
    return (E) properties.get(propertyName);
  }

  public <E> void setValue(Map<String, Object> properties, E value) {
    properties.put(propertyName, value);
  }

}
