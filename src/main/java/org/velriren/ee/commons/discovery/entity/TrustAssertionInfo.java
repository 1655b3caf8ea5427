/*
 * Wraps one TrustAssertion annotation, which may be null, and exposes its attributes plus helpers
 * that turn it into an IdFor. Static get overloads read the annotation from an annotation array,
 * an annotated element, a method parameter or a handler method. Only the array form returns null
 * when nothing is found; the others return a wrapper whose hasAnnotation is false. Instance
 * accessors such as plainIdFor or min read the annotation directly, so hasAnnotation must be true
 * before calling them. The static entity helpers locate the member holding an entity's id and
 * build its IdFor, falling back to an IdFor for the class itself.
 */
package org.velriren.ee.commons.discovery.entity;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.velriren.ee.commons.discovery.BeanPropertyUtils;
import org.velriren.ee.commons.discovery.HandlerMethod;
import org.velriren.ee.commons.discovery.api.model.MethodParameter;
import org.velriren.ee.commons.discovery.resolve.NoEntity;
import org.velriren.services.Options;
import org.velriren.services.SubEntityValidationType;
import org.velriren.services.SuggestType;
import org.velriren.services.TrustAssertion;
import org.velriren.services.TrustAssertionUtils;
import org.velriren.services.Type;

public class TrustAssertionInfo {

    private final TrustAssertion trustAssertion;

    /**
     * Shared wrapper around TrustAssertionUtils.EMPTY, for callers that need an instance rather
     * than null.
     */
    public final static TrustAssertionInfo EMPTY = new TrustAssertionInfo(TrustAssertionUtils.EMPTY);

    public TrustAssertionInfo(TrustAssertion trustAssertion) {
        this.trustAssertion = trustAssertion;
    }

    public static TrustAssertionInfo get(Annotation[] anns) {
        // Returns the first TrustAssertion in array order and ignores any later ones.
        for (int i = 0; i < anns.length; i++) {
            Annotation annotation = anns[i];
            if (TrustAssertion.class.isInstance(annotation)) {
                return new TrustAssertionInfo((TrustAssertion) annotation);
            }
        }
        return null;
    }

    public static TrustAssertionInfo get(AnnotatedElement annotatted) {
        return new TrustAssertionInfo(annotatted.getAnnotation(TrustAssertion.class));
    }

    public static TrustAssertionInfo get(MethodParameter param) {
        // also detect if more than one is present?
        return new TrustAssertionInfo(param.getParameterAnnotation(TrustAssertion.class));
    }

    public static TrustAssertionInfo get(HandlerMethod handlerMethod) {
        return new TrustAssertionInfo(handlerMethod.getMethodAnnotation(TrustAssertion.class));
    }

    public static IdFor getEntityIdFor(Class<?> entityClass) throws NoSuchFieldException, NoSuchMethodException,
            SecurityException {
        IdFor id = null;
        TrustAssertionInfo annotation = null;
        try {
            // getMethod finds only public methods, inherited ones included. A missing getId is not
            // an error and leads to the field lookup.
            annotation = get(entityClass.getMethod("getId"));
        } catch (NoSuchMethodException e) {
        }
        // it is already calculated in trust assertion
        if (annotation != null && annotation.hasAnnotation()) {
            id = new IdFor(annotation);
        } else {
            Field field = getAnnotatedField("id", entityClass);
            if (field != null) {
                id = get(field).toIdFor();
            }
        }
        // Whichever path was taken, a missing result becomes an IdFor for entityClass, so this
        // method never returns null.
        if (id == null) {
            id = new IdFor(entityClass);
        }
        return id;
    }

    public static IdFor getEntityIdFor(Class<?> entityClass, String idPath) throws NoSuchFieldException {
        IdFor id = null;
        // Lookup order: first the annotated field named idPath, then a TrustAssertion-annotated
        // method whose property name is idPath, then the class itself.
        Field field = getAnnotatedField(idPath, entityClass);
        if (field != null) {
            id = get(field).toIdFor();
        }
        if (id == null) {
            Method method = BeanPropertyUtils.findMethod(entityClass, TrustAssertion.class,  
                            m -> BeanPropertyUtils.getPropertyName(m).equals(idPath));
            if (method != null) {
                id = get(method).toIdFor();
            }
        }
        if (id == null) {
            id = new IdFor(entityClass);
        }
        return id;

    }

    static EntityMapper.IdInfo getEntityIdPath(Class<?> container) {
        // Matches a member whose assertion's idFor is the very class declaring it, that is, the
        // member holding that class's own id.
        Field field = BeanPropertyUtils.findField(container, TrustAssertion.class, 
                        f -> f.getAnnotation(TrustAssertion.class).idFor().equals(f.getDeclaringClass()));
        if (field != null) {
            return new EntityMapper.IdInfo(BeanPropertyUtils.getPropertyName(field), field.getType());
        }
        Method method = BeanPropertyUtils.findMethod(container, m -> {
        	if (m.isAnnotationPresent(TrustAssertion.class)) {
        		return m.getAnnotation(TrustAssertion.class).idFor().equals(m.getDeclaringClass());
        	}
        	// A one-argument setter also qualifies when its parameter carries such an assertion.
        	if (m.getName().startsWith("set") && m.getParameterTypes().length == 1) {
        		for (Annotation ann : m.getParameterAnnotations()[0]) {
        			if (TrustAssertion.class.isAssignableFrom(ann.annotationType())
        					&& ((TrustAssertion)ann).idFor().equals(m.getDeclaringClass())) {
        				return true;
        			}
        		}
        	}
        	return false;
        });
        if (method != null) {
            // For a setter the id type is its parameter type; for a getter it is the return type.
            return new EntityMapper.IdInfo(BeanPropertyUtils.getPropertyName(method),
                    method.getParameterTypes().length == 1 ? method.getParameterTypes()[0] : method.getReturnType());
        }
        // Null means the container has no member holding its own id.
        return null;
    }

    static String getSecureIdentifiableIdPath(Class<?> entity) {
        // Starts from "id". The getId property name overrides it, and the property name of a field
        // declared as "id" then overrides both, because it is checked last.
        String idPath = "id";
        try {
            String idPathMethod = BeanPropertyUtils.getPropertyName(entity.getMethod("getId"));
            if (!idPathMethod.equals(idPath)) {
                idPath = idPathMethod;
            }
        } catch (Exception e) {
        }
        // getDeclaredField does not search superclasses. Any failure here or in the getId lookup
        // is swallowed and keeps the earlier value.
        try {
            String idPathField = BeanPropertyUtils.getPropertyName(entity.getDeclaredField("id"));
            if (!idPathField.equals("id")) {
                idPath = idPathField;
            }
        } catch (Exception e) {
        }
        return idPath;
    }

    public static boolean isAnnotated(AnnotatedElement element) {
        return element != null && element.isAnnotationPresent(TrustAssertion.class);
    }

    public static Field getAnnotatedField(String propertyName, Class<?> beanType) throws NoSuchFieldException {
        return BeanPropertyUtils.getAnnotatedField(propertyName, beanType, TrustAssertion.class);
    }

    public String plainIdFor() {
        return trustAssertion.plainIdFor();
    }

    public Class<?> idFor() {
        return trustAssertion.idFor();
    }

    public boolean hasAnnotation() {
        return trustAssertion != null;
    }

    public boolean isEntity() {
        return TrustAssertionUtils.isEntity(trustAssertion);
    }

    public boolean isExplicitNoEntity() {
        // Without an annotation this returns false instead of reading idFor.
        return trustAssertion != null ? NoEntity.isNoEntity(trustAssertion.idFor()) : false;
    }

    public static boolean isRequired(TrustAssertionInfo info) {
        // Static, so a null info is accepted and passed on as a null assertion.
        return TrustAssertionUtils.isRequired(info != null ? info.trustAssertion : null);
    }

    public static boolean areValues(TrustAssertionInfo info) {
        return TrustAssertionUtils.areValues(info != null ? info.trustAssertion : null);
    }

    public IdFor toIdFor() {
        return new IdFor(this);
    }

    public IdFor entityIdFor() {
        // Returns null unless the assertion marks an entity.
        if (isEntity()) {
            return toIdFor();
        }
        return null;
    }

    public IdFor idForIfAnnotated() {
        if (hasAnnotation()) {
            return toIdFor();
        }
        return null;
    }

    public boolean isNid() {
        return TrustAssertionUtils.isNid(trustAssertion);
    }

    public String originMask() {
        return this.trustAssertion.originMask();
    }

    public static class WildCardUtils {

        private final static String TO_JSON = "[*].";

        /**
         * Returns the fixed path segment "[*].".
         */
        public static String toJson() {
            return TO_JSON;
        }

    }

    public SubEntityValidationType validationType() {
        return this.trustAssertion.validationType();
    }
    public boolean wildcardCollection() {
        return this.trustAssertion.wildcardCollection();
    }

    public Type type() {
        return this.trustAssertion.type();
    }

    public SuggestType suggestType() {
        return this.trustAssertion.suggestType();
    }

    public int min() {
        return this.trustAssertion.min();
    }

    public int max() {
        return this.trustAssertion.max();
    }

    public int step() {
        return this.trustAssertion.step();
    }

    public int minLength() {
        return this.trustAssertion.minLength();
    }

    public int maxLength() {
        return this.trustAssertion.maxLength();
    }

    public String pattern() {
        return this.trustAssertion.pattern();
    }

    public boolean ignored() {
        return this.trustAssertion.ignored();
    }

    public String[] values() {
        return this.trustAssertion.values();
    }

    public Class<? extends Options<?>> options() {
        return this.trustAssertion.options();
    }

    public boolean isReadOnly() {
        return TrustAssertionUtils.isReadOnly(this.trustAssertion);
    }

    public String[] args() {
        return this.trustAssertion.args();
    }

}
