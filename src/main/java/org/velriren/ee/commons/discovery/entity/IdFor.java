/*
 * Builds an identity for an entity type from a class, a plain name or a trust assertion, with
 * equality and hashing based on uid alone. The constructor sets uid, type and plainType, then asks
 * EntityMapper for the EntityId. The Entity is fetched from EntityMapper on the first toEntity
 * call and cached. A short hexadecimal code can also be derived from the plain name.
 */
package org.velriren.ee.commons.discovery.entity;

import org.velriren.services.SecureIdContainer;

/**
 * Represents the id for the entity introspection. The identity (uid) is the full-package name of the type when a class
 * is available, otherwise the plain type name.
 */
public class IdFor {

    // ids are written as three hexadecimal digits
    public final static int ID_SIZE = 3;
    private static final String FORMAT = "%03X";
    /**
     * 16 to the power 3 is 4096, so codes run from 000 to FFF.
     */
    public final static int MAX_NUMBER = (int) Math.pow(16, ID_SIZE);

    String uid;
    Class<?> type;
    String plainType;
    EntityId id;

    transient Entity entity;

    public IdFor() {

    }

    public IdFor(TrustAssertionInfo assertion) {
        this(assertion.idFor(), assertion.plainIdFor());
    }

    public IdFor(Class<?> type) {
        this(type, type.getSimpleName());
    }

    public IdFor(String type) {
        this(null, type);
    }

    public IdFor(Class<?> type, String plainType) {
        this.type = type;
        // Null or the marker "EMPTY" falls back to the class's simple name, so type must be
        // non-null in that case.
        this.plainType = plainType == null || "EMPTY".equals(plainType) ? type.getSimpleName() : plainType;
        this.uid = type != null ? type.getName() : plainType;

        // Runs last so the mapper sees uid, type and plainType already set.
        this.id = EntityMapper.toEntity(this);
    }

    public Class<?> getTypeAsClass() {
        return this.type;
    }

    public String getType() {
        return this.plainType;
    }

    public EntityId getEntityId() {
        return this.id;
    }

    public String getRelatedEntities() {
        return EntityMapper.getInverseMapping(this);
    }

    public Entity toEntity() {
        // entity is transient, so after Java deserialization it is null and is looked up again
        // here.
        if (this.entity == null) {
            this.entity = EntityMapper.getEntity(this);
        }
        return this.entity;
    }

    String getId() {
        return getId(this.plainType);
    }

    String getId(String plainType) {
        // Example: a hash of 5000 gives 5000 % 4096 = 904, formatted as "388".
        int value = Math.abs(plainType.hashCode()) % MAX_NUMBER;
        return String.format(FORMAT, value);
    }

    /**
     * Formats 0 as "000" and swaps each zero for an asterisk, giving "***".
     */
    public final static String NO_ID_STRING = String.format(FORMAT, 0).replace("0", "*");

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((uid == null) ? 0 : uid.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        // Only uid is compared, so two instances for the same class name are equal even if
        // plainType differs, which matches hashCode.
        IdFor other = (IdFor) obj;
        if (uid == null) {
            if (other.uid != null)
                return false;
        } else if (!uid.equals(other.uid))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // The VoidSecureIdContainer class is treated like having no class, so plainType is shown
        // instead.
        if (type != null && !type.equals(SecureIdContainer.VoidSecureIdContainer.class)) {
            return type.getSimpleName();
        }
        return plainType;
    }

}
