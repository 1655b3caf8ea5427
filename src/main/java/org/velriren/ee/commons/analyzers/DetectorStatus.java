/*
 * Empty marker interface; it declares no methods for implementers to provide.
 */
package org.velriren.ee.commons.analyzers;

public interface DetectorStatus {

}
