/*
 * Wraps an IdFor. The shared NO_ENTITY stands for values that map to no entity and is created
 * through IdFor.toEntity like every other entity.
 */
package org.velriren.ee.commons.discovery.entity;

import org.velriren.ee.commons.discovery.resolve.NoEntity;

/**
 * An entity known to discovery; one instance per IdFor (see EntityMapper.getEntity).
 */
public class Entity {

    /**
     * Built while this class initializes, so EntityMapper.getEntity still sees it null and stores
     * it like any other entity.
     */
    public static final Entity NO_ENTITY = new IdFor(NoEntity.TYPE).toEntity();

    public final IdFor id;

    /**
     * Package-private, so entities are created only inside this package.
     */
    Entity(IdFor id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
