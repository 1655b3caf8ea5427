package org.velriren.ee.commons.discovery.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.velriren.ee.commons.discovery.resolve.NoEntity;
import org.velriren.ee.commons.discovery.resolve.TypeManagerRepository;
import org.velriren.services.SecureIdContainer;
import org.velriren.services.SecureIdentifiable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static registry from classes to entities and from id strings to EntityId. The entity map is
 * concurrent; the other maps are synchronized HashMaps.
 */
public class EntityMapper {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(EntityMapper.class);

    static Map<IdFor, Entity> entity = new ConcurrentHashMap<IdFor, Entity>();
    static Map<String, EntityId> idsToEntity = Collections.synchronizedMap(new HashMap<String, EntityId>());
    private final static Map<Class<?>, IdFor> entityMappers = Collections.synchronizedMap(new HashMap<Class<?>, IdFor>());
    private final static Map<Class<?>, EntityInfo> idContainerEntities = Collections.synchronizedMap(new HashMap<Class<?>, EntityInfo>());
    private final static Map<String,Class<?>> inferredEntities = Collections.synchronizedMap(new HashMap<String, Class<?>>());   

    /**
     * Resets class mappings, cached class info and inferred entities. The entity and idsToEntity
     * maps are kept.
     */
    public static void clear() {
        entityMappers.clear();
        idContainerEntities.clear();
        inferredEntities.clear();
    }

    /**
     * Maps a class <code>entityClass</code> to the entity represented by <code>entityClass</code>
     *
     * Supported mappings:
     * <ol>
     *   <li>{@link SecureIdentifiable} maps to entity where {@link SecureIdentifiable} is mapped to<p>
     *       see {@link TrustAssertionInfo} for mapping
     *   </li>
     *   <li>{@link SecureIdContainer} can be mapped by class name</li>
     *   <li>JPA entities</li>
     * </ol>
     * @param entityClass The class object of the above mentioned class. Not null
     * @return an {@link IdFor} element representing the provided class or its mapped entity.
     */
    public static IdFor getMappedEntity(Class<?> entityClass) {
        IdFor id = entityMappers.get(entityClass);
        if (id != null) {
            return id;
        }
        try {
            EntityInfo info = getInfo(entityClass);
            // Containers keep their own class. Other classes may be redirected to the
            // TypeManagerRepository target class.
            if (!info.isSecureIdContainer) {
                Class<?> newEntityClass = TypeManagerRepository.instance.getTargetClass(entityClass);
                if (newEntityClass != null) {
                    entityClass = newEntityClass;
                }
            }

            // SecureIdentifiable classes map through JPA id info when they are JPA entities, and
            // through TrustAssertionInfo otherwise. Pure containers map to themselves.
            if (info.isSecureIdentifiable) {
                id = JPAUtils.isJpaEntity(entityClass) ? JPAUtils.getJpaEntityIdFor(entityClass) : TrustAssertionInfo.getEntityIdFor(entityClass);
            }
            else if (isSecureIdContainer(entityClass)) {
                id = new IdFor(entityClass);
            }
        }
        catch (Exception e) {
            // Errors are only logged here. The lookup then ends in the RuntimeException below.
            LOGGER.error("Error getting mapped entity", e);
        }
        // A class that cannot be resolved always throws, and nothing is cached for it.
        if (id == null) {
            throw new RuntimeException(entityClass +  " cannot be resolved to an entity");
        }
        // Cached under the class after redirection, not the class passed in.
        entityMappers.put(entityClass, id);
        return id;
    }

    /**
     * @return All the entities found along the way (used in the dashboard)
     */
    public static Collection<Entity> getIds() {
        return entity.values();
    }

    /**
     * Used at runtime by Jackson to gather target entity of an id element.
     *
     * @param idFor {@link IdFor} of the element, may be null
     * @param clazz The annotated element type
     * @return entity data for the given class
     */
    public static Entity toEntity(IdFor idFor, Class<?> clazz) {
        // An IdFor naming VoidSecureIdContainer counts as absent, so the annotated type is used
        // instead.
        if (idFor != null && idFor.type != SecureIdContainer.VoidSecureIdContainer.class) {
            return idFor.toEntity();
        }
        else if (clazz != null) {
            return getMappedEntity(clazz).toEntity();
        }
        throw new RuntimeException("Jackson could not find entity for HID. If you are using Jackson <2.5 id properties should be annotated manually with @TrustAssertion(idFor=MyEntity.class");
    }

    private static EntityInfo getInfo(Class<?> clazz) {
        EntityInfo info = idContainerEntities.get(clazz);
        if (info != null) {
            return info;
        }
        info = getEntityInfo(clazz);
        idContainerEntities.put(clazz, info);
        return info;
    }

    /**
     * @param clazz
     * @return true if the class implements {@link SecureIdentifiable}
     */
    public static boolean isSecureIdentifiable(Class<?> clazz) {
        return getInfo(clazz).isSecureIdentifiable;
    }

    /**
     * @param clazz
     * @return true if the class implements {@link SecureIdContainer}
     */
    public static boolean isSecureIdContainer(Class<?> clazz) {
        return getInfo(clazz).isSecureIdContainer;
    }

    /**
     * Returns a string showing other classes which can be mapped to the input entity
     * @param id the id to be mapped
     * @return null i not other class is found
     */
    static String getInverseMapping(IdFor id) {
        // Simple names of other cached classes mapped to the same IdFor, compared by class name
        // rather than identity. Two matches give a string such as "[A, B]".
        List<String> mapped = new ArrayList<>();
        synchronized (entityMappers) {
            for (Map.Entry<Class<?>, IdFor> entry : entityMappers.entrySet()) {
                if (entry.getValue().equals(id) && !sameClass(entry.getKey(), id.getTypeAsClass())) {
                    mapped.add(entry.getKey().getSimpleName());
                }
            }
        }
        return mapped.isEmpty() ? null : mapped.toString();
    }

    static boolean sameClass(Class<?> first, Class<?> second) {
        return first.getName().equals(second.getName());
    }

    static Entity getEntity(IdFor id) {
        Entity e = entity.get(id);
        if (e != null) {
            return e;
        }

        // When NO_ENTITY is set, void, Void and NoEntity types all share it and are never added to
        // the map.
        if (Entity.NO_ENTITY != null && isNoEntityClass(id.type)) {
            return Entity.NO_ENTITY;
        }
        e = new Entity(id);
        entity.put(id, e);
        return e;
    }

    /**
     * One EntityId per id string. The first IdFor seen fixes its type.
     */
    static EntityId toEntity(IdFor id) {
        String entityId = id.getId();
        EntityId e = idsToEntity.get(entityId);
        if (e == null) {
            e = new EntityId(entityId, id.getType());
            idsToEntity.put(entityId, e);
        }
        return e;
    }

    /**
     * An unknown id gets a fresh EntityId of type "UNKNOWN", which is not stored.
     */
    static EntityId toEntity(String entityId) {
        EntityId id = idsToEntity.get(entityId);
        if (id == null) {
            id = new EntityId(entityId, "UNKNOWN");
        }
        return id;
    }

    /**
     * @param entityClass
     * @return the real class of the entity. {@link Class#getSimpleName()} == entityClass
     */
    public static Class<?> getRealEntityClass(String entityClass) {
        // A name with no match, or a class that is not SecureIdentifiable, gives NoEntity.TYPE.
        Class<?> clazz = getEntityClass(entityClass);
        return isSecureIdentifiable(clazz) ? clazz : NoEntity.TYPE;
    }

    public static Class<?> getEntityClass(String entityClass) {
        // Case-insensitive scan over known entities. If several plainTypes differ only in case,
        // whichever comes first in the map's iteration order wins.
        for (IdFor i : entity.keySet()) {
            if (entityClass.equalsIgnoreCase(i.plainType)) {
                return i.type;
            }
        }
        return NoEntity.TYPE;
    }

    /**
     * @param clazz
     * @return True is <code>clazz</code> represents a {@link NoEntity} or {@link Void}
     */
    public static boolean isNoEntityClass(Class<?> clazz) {
        return clazz == void.class || clazz == Void.class || NoEntity.isNoEntity(clazz);
    }

    /**
     * Key is the class name and the property joined by '$'. For example, class Order and property
     * customerId give "Order$customerId".
     */
    private static String getInferedEntityKey(Class<?> clazz, String propertyName) {
        if (clazz == null) {
            throw new IllegalArgumentException("Null infered entity class for property:" + propertyName);
        }
        return clazz.getName() + "$" + propertyName;
    }

    public static void registerInferredEntity(Class<?> propertyClass, String property, Class<?> infered) {
        inferredEntities.put(getInferedEntityKey(propertyClass, property), infered);
    }

    public static boolean isInferedEntity(Class<?> clazz, String property) {
        if (clazz != null) {
            return inferredEntities.containsKey(getInferedEntityKey(clazz, property));
        }
        return false;
    }

    public static Entity toInferedEntity(Class<?> propertyClass, String property) {
        // An unregistered property gives a null class here, which ends in getMappedEntity's
        // RuntimeException.
        Class<?> infered = inferredEntities.get(getInferedEntityKey(propertyClass, property));
        return EntityMapper.getMappedEntity(infered).toEntity();
    }

    public static String getIdPath(Class<?> idFor) {
        return getEntityInfo(idFor).idPath;
    }

    /**
     * Order of the checks matters: SecureIdentifiable wins over SecureIdContainer, which wins over
     * JPA. Any other class gets a plain EntityInfo with no id path. The result is cached per
     * class.
     */
    public static EntityInfo getEntityInfo(Class<?> container) {
        EntityInfo einfo = idContainerEntities.get(container);
        if (einfo == null) {
            if (SecureIdentifiable.class.isAssignableFrom(container)) {
                Class<?> idType = null;
                try {
                    // idType stays null when the class has no public getId.
                    idType = container.getMethod("getId").getReturnType();
                }
                catch (Exception e) {
                    //getId could not exist
                }
                einfo = new SecureIdentifiableInfo(container, TrustAssertionInfo.getSecureIdentifiableIdPath(container), idType);
            }
            else if (SecureIdContainer.class.isAssignableFrom(container)) {
                IdInfo info = TrustAssertionInfo.getEntityIdPath(container);
                // A container with a TrustAssertion id path is treated as identifiable. Otherwise
                // it is a pure container with id path "id".
                einfo = info != null ? new SecureIdentifiableInfo(container, info.idPath, info.idType) : new SecureIdContainerInfo(container);
            }
            else if (JPAUtils.isJpaEntity(container)) {
                IdInfo info = JPAUtils.getJpaEntityIdPath(container);
                einfo = new SecureIdentifiableInfo(container, info.idPath, info.idType);
            }
            else {
                einfo = new EntityInfo(container);
            }
            idContainerEntities.put(container, einfo);
        }
        return einfo;
    }

    static class IdInfo {
        String idPath;
        Class<?> idType;

        public IdInfo(String path, Class<?> idType) {
            super();
            this.idPath = path;
            this.idType = idType;
        }
    }

    /**
     * Both role flags are true.
     */
    private static class SecureIdentifiableInfo extends EntityInfo {
        public SecureIdentifiableInfo(Class<?> entityClass, String idPath, Class<?> idType) {
            super(entityClass, idPath, true, true, idType);
        }

        @Override
        public String toString() {
            return "Entity<" + (idType != null ? idType.getSimpleName() : "UNKNOWN") + ">";
        }
    }

    /**
     * Container only, with the id path fixed to "id".
     */
    private static class SecureIdContainerInfo extends EntityInfo {
        public SecureIdContainerInfo(Class<?> entityClass) {
            super(entityClass, "id", false, true);
        }

        @Override
        public String toString() {
            return "Container";
        }

    }

    /**
     * Cached classification of a class: its id path, its id type and the two role flags.
     */
    public static class EntityInfo {
        final Class<?> entityClass;
        final String idPath;
        final Class<?> idType;
        final boolean isSecureIdentifiable;//this indicated the object in turn is an id for something else (both could be true at the same time)
        final boolean isSecureIdContainer;//this object as an the id and is identified by its id (HIDS ID based vs implicit SecureIdCOntainer)

        public EntityInfo(Class<?> entityClass) {
            this(entityClass, null, false, false);
        }

        public EntityInfo(Class<?> entityClass, String idPath, boolean isSecureIdentifiable, boolean isSecureIdContainer) {
            this(entityClass, idPath, isSecureIdentifiable, isSecureIdContainer, null);
        }

        public EntityInfo(Class<?> entityClass, String idPath, boolean isSecureIdentifiable, boolean isSecureIdContainer, Class<?> idType) {
            super();
            this.entityClass = entityClass;
            this.idPath = idPath;
            this.isSecureIdentifiable = isSecureIdentifiable;
            this.isSecureIdContainer = isSecureIdContainer;
            this.idType = idType;
        }

        public Class<?> getIdType() {
            return idType;
        }

        /**
         * True for containers that are not themselves an id for something else.
         */
        public final boolean isOnlyContainer() {
            return isSecureIdContainer && !isSecureIdentifiable;
        }
    }
}
