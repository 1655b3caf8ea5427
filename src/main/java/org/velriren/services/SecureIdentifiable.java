/*
 * Lets generic code read any entity's id, with the key type chosen per entity.
 */
package org.velriren.services;

import java.io.Serializable;

/**
 * An entity identified by its id.
 */
public interface SecureIdentifiable<K extends Serializable> {

    K getId();
}
