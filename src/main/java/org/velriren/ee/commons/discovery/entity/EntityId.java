/*
 * Immutable pair of an entity's short id and its type name, printed with a colon between them.
 */
package org.velriren.ee.commons.discovery.entity;

/**
 * The short id (three hex digits) of an entity type, with the type's name.
 */
public class EntityId {

    public final String id;

    public final String type;

    public EntityId(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return id + ":" + type;
    }
}
