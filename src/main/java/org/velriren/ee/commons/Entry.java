/*
 * A read-only key/value pair with one getter for each side.
 */
package org.velriren.ee.commons;

public interface Entry<K, V> {

  K getKey();

  V getValue();

}
