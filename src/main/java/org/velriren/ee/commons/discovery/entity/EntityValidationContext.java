/*
 * Collects what validating an entity reference needs: the target Entity, an optional origin
 * pattern, a single-value flag and the id path. Every non-empty constructor ends in the (Entity,
 * String) form, which compiles the origin mask.
 */
package org.velriren.ee.commons.discovery.entity;

import java.util.regex.Pattern;

import org.velriren.ee.commons.discovery.api.model.EntityValidationInfo;
import org.velriren.services.TrustAssertionUtils;

public class EntityValidationContext {
    Entity entity;
    Pattern originConstraint;
    boolean singleValueType;
    /**
     * Stays "id" unless an EntityValidationInfo supplies an idFor class, whose path comes from
     * EntityMapper.
     */
    String idPath = "id";

    public EntityValidationContext() {
    }

    public EntityValidationContext(TrustAssertionInfo info) {
        this(new IdFor(info).toEntity(), info.originMask());
    }

    public EntityValidationContext(IdFor id) {
        this(id.toEntity(), "EMPTY");
    }

    public EntityValidationContext(Entity entity, String origin) {
        super();
        this.entity = entity;
        // An origin that counts as empty leaves originConstraint null, so callers must handle a
        // null pattern.
        if (TrustAssertionUtils.isNotEmpty(origin)) {
            this.originConstraint = Pattern.compile(origin);
        }
    }

    public EntityValidationContext(EntityValidationInfo info) {
        this(new IdFor(info.getIdFor(), info.getPlainIdFor()).toEntity(), info.getOriginMask());
        this.singleValueType = info.isSingleValueType();
        if (info.getIdFor() != null) {
            // EntityMapper.getIdPath can return null for a class that is not a secure or JPA
            // entity.
            this.idPath = EntityMapper.getIdPath(info.getIdFor());
        }
    }

    public EntityId getId() {
        return entity.id.getEntityId();
    }

    public Entity getEntity() {
        return entity;
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    public Pattern getOriginConstraint() {
        return originConstraint;
    }

    public boolean isSingleValueType() {
        return singleValueType;
    }

    public String getIdPath() {
        return idPath;
    }
}
