/*
 * Contract for any object that can supply the IdFor identifying it.
 */
package org.velriren.ee.commons.discovery.entity;

public interface IdForProvider {

    IdFor getIdFor();
}
