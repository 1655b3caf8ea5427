/*
 * Supplies the sink stack that Propagation.vulnerability uses on non-Java platforms.
 */
package org.velriren.ee.commons.threat;

public interface SinkStackContainer {
  Propagation.Stack getSinkStack();
}
