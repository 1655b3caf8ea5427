/*
 * Inspects classes by reflection for JPA entity and id annotations, whose annotation types come
 * from DiscoveryClasses.INSTANCE. Nothing counts as a JPA entity when that instance reports JPA as
 * unavailable. Id lookups search fields before methods and try the Id annotation before
 * EmbeddedId. A class is a plain JPA entity only when it carries the entity annotation, no IdClass
 * annotation and no composite key. getJpaEntityIdFor resolves the id property path here and hands
 * it to TrustAssertionInfo to build the IdFor.
 */
package org.velriren.ee.commons.discovery.entity;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.velriren.ee.commons.discovery.BeanPropertyUtils;
import org.velriren.ee.commons.discovery.adapters.DiscoveryClasses;
import org.velriren.ee.commons.discovery.annotated.Annotated;
import org.velriren.services.SecureIdentifiable;

public class JPAUtils {

    /**
     * Walks up the superclass chain and returns the nearest class that passes isJpaEntity, or null
     * once the top of the chain is passed.
     */
    public static Class<?> getJpaEntityClass(Class<?> jpaEntityClass) {
        while (jpaEntityClass != null) {
            if (isJpaEntity(jpaEntityClass)) {
                return jpaEntityClass;
            }
            jpaEntityClass = jpaEntityClass.getSuperclass();
        }
        return null;
    }

    static IdFor getJpaEntityIdFor(Class<?> entityClass) throws NoSuchFieldException {
        return TrustAssertionInfo.getEntityIdFor(entityClass, JPAUtils.getJpaEntityIdPath(entityClass).idPath);
    }

    static EntityMapper.IdInfo getJpaEntityIdPath(Class<?> container) {
        Field field = BeanPropertyUtils.findField(container,
                        DiscoveryClasses.INSTANCE.getJPAId());
        if (field == null) {
            field = BeanPropertyUtils.findField(container,
                            DiscoveryClasses.INSTANCE.getJPAEmbeddedId());
        }
        if (field != null) {
            return new EntityMapper.IdInfo(field.getName(), field.getType());
        }
        Method method = BeanPropertyUtils.findMethod(container, 
                        m -> m.isAnnotationPresent(
                        DiscoveryClasses.INSTANCE.getJPAId()));
        if (method == null) {
            method = BeanPropertyUtils.findMethod(container, 
                            m -> m.isAnnotationPresent(
                            DiscoveryClasses.INSTANCE.getJPAEmbeddedId()));
        }
        if (method != null) {
            return new EntityMapper.IdInfo(BeanPropertyUtils.getPropertyName(method), 
                            BeanPropertyUtils.getMethodType(method));
        }
        // No id field or method was found, so this falls back to a property named "id" with an
        // unknown type.
        return new EntityMapper.IdInfo("id", null);
    }

    public static Class<?> getJpaEntityId(Class<?> declaringType, String paramName, Class<?> parameterType) {
        List<Annotated> annotated = BeanPropertyUtils.findAnnotated(declaringType, 
                                        DiscoveryClasses.INSTANCE.getJPAId());
        if (annotated.isEmpty()) {
            annotated = BeanPropertyUtils.findAnnotated(declaringType, 
                                            DiscoveryClasses.INSTANCE.getJPAEmbeddedId());
        }
        // Name and type must both match exactly. The declaring type itself is returned as the
        // found result, otherwise null.
        for (Annotated a : annotated) {
            if (a.getName().equals(paramName) 
                            && a.getType().equals(parameterType)) {
                return declaringType;
            }
        }
        return null;
    }

    public static boolean isJpaEntity(Class<?> o) {
        if (!DiscoveryClasses.INSTANCE.isJPA() || o == null) {
            return false;
        }
        // An IdClass annotation or a composite key excludes the class here; composite-key entities
        // are detected by isJpaEntityAndHasCompositeKey instead.
        return o.isAnnotationPresent(DiscoveryClasses.INSTANCE.getJPAEntity()) 
                        &&
                !o.isAnnotationPresent(DiscoveryClasses.INSTANCE.getJPAIdClass())
                        && !hasCompositeKey(o);
    }

    /**
     * Unlike isJpaEntity, this does not check the IdClass annotation.
     */
    public static boolean isJpaEntityAndHasCompositeKey(Class<?> o) {
        if (!DiscoveryClasses.INSTANCE.isJPA() || o == null) {
            return false;
        }
        return o.isAnnotationPresent(DiscoveryClasses.INSTANCE.getJPAEntity()) && hasCompositeKey(o);
    }

    //VER SI ENTONCES LO USO CON ENTITY Y LO DEJO EN EL ENTITY O LO QUEDO ACA COMO UTIL
    public static boolean hasCompositeKey(Class<?> o) {
        List<Field> fields = BeanPropertyUtils.findFields(o, 
                        DiscoveryClasses.INSTANCE.getJPAId());
        if (fields.isEmpty()) {
            fields = BeanPropertyUtils.findFields(o, 
                            DiscoveryClasses.INSTANCE.getJPAEmbeddedId());
        }
        // Two or more id fields already make a composite key, without looking at methods.
        if (fields.size() > 1) {
        	return true;
        }
        List<Method> methods  = BeanPropertyUtils.findMethods(o, 
                        DiscoveryClasses.INSTANCE.getJPAId());
        int methodsSize = methods.size();
        if (methods.isEmpty()) {
            methods  = BeanPropertyUtils.findMethods(o, 
                            DiscoveryClasses.INSTANCE.getJPAEmbeddedId());
        } else if (SecureIdentifiable.class.isAssignableFrom(o)) {
        	// the getId() inherited from SecureIdentifiable does not count as a key
        	for (Method m : methods) {
        		if (m.getName().equals("getId") && m.getReturnType().equals(Serializable.class)) {
        			methodsSize--;
        			break;
        		}
        	}
        }
        // Example: a SecureIdentifiable with two Id-annotated methods, one of them getId returning
        // Serializable, counts 2 - 1 = 1, so it is not composite.
        return  methodsSize > 1;
    }
    
}
