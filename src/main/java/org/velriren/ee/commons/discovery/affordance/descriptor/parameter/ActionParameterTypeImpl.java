/*
 * Turns a parameter's Java type and its TrustAssertion annotation into an entity binding, allowed
 * values, an HTML input type and input constraints. Subclasses supply the hooks getParameterType,
 * getAnnotations, getParameterizedType and getDeclaringType, then call doSetValues. doSetValues
 * caches the type, assertion, binding and resolver in fields that the getters here read.
 * autoUpdateEntityValidationInfo can add a binding inferred from the name when doSetValues found
 * none.
 */
package org.velriren.ee.commons.discovery.affordance.descriptor.parameter;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.velriren.ee.commons.TypeDescriptor;
import org.velriren.ee.commons.discovery.PossibleValuesResolver;
import org.velriren.ee.commons.discovery.affordance.DataType;
import org.velriren.ee.commons.discovery.api.model.EntityValidationInfo;
import org.velriren.ee.commons.discovery.api.model.HttpParameterType;
import org.velriren.ee.commons.discovery.entity.Entity;
import org.velriren.ee.commons.discovery.entity.EntityMapper;
import org.velriren.ee.commons.discovery.entity.EntityValidationContext;
import org.velriren.ee.commons.discovery.entity.IdFieldNameMatcher;
import org.velriren.ee.commons.discovery.entity.JPAUtils;
import org.velriren.ee.commons.discovery.entity.TrustAssertionInfo;
import org.velriren.ee.commons.discovery.resolve.NoEntity;
import org.velriren.services.Options;
import org.velriren.services.ParameterType;
import org.velriren.services.Suggest;
import org.velriren.services.SuggestType;
import org.velriren.services.Type;

/**
 * Base of the parameter types. Subclasses set their fields, then call doSetValues, which reads the
 * TrustAssertion and fills the entity binding and the allowed values.
 */
public abstract class ActionParameterTypeImpl implements ActionParameterType {

    protected final String paramName;

    protected Class<?> parameterType;

    /**
     * Null means unbound; set by doSetValues or autoUpdateEntityValidationInfo.
     */
    protected EntityValidationContext vcontext;

    protected ParameterType type = ParameterType.UNKNOWN;

    protected HttpParameterType httpParameterType = HttpParameterType.NESTED;

    /**
     * A subclass may set this before doSetValues; the assertion can only raise it, never clear it.
     */
    protected boolean required;

    /**
     * Null when the annotations carry no TrustAssertion; the getters below test for that.
     */
    protected TrustAssertionInfo assertion;

    protected PossibleValuesResolver<Object> possibleValues;

    public ActionParameterTypeImpl(String paramName) {
        this.paramName = paramName;
    }

    /**
     * The entity comes from an entity TrustAssertion, else from the type (or the element type of a
     * collection) when it is a SecureIdContainer or a JPA entity. NoEntity assertions bind none.
     */
    protected void doSetValues() {
        // Copies the possibly overridden getParameterType into the field so every later getter
        // sees the subclass's type.
        parameterType = getParameterType();
        assertion = TrustAssertionInfo.get(getAnnotations());
        if (assertion != null) {
            required |= TrustAssertionInfo.isRequired(assertion);
            if (assertion.isEntity()) {
                vcontext = new EntityValidationContext(assertion);
            }
        }
        // A binding from the assertion takes priority, and an explicit no-entity assertion blocks
        // inference from the type.
        if (vcontext == null && !isExplicitNoEntity()) {
            Class<?> target = getElementType();
            if (target != null && (EntityMapper.isSecureIdContainer(target) || JPAUtils.isJpaEntity(target))) {
                // For example, List<Customer> with Customer a JPA entity binds Customer as
                // multi-valued, because isSingleValueType(List) is false. A SecureIdContainer maps
                // to its entity through EntityMapper.
                vcontext = new EntityValidationContext(new EntityValidationInfo(EntityMapper.getMappedEntity(target).getTypeAsClass(),
                        DataType.isSingleValueType(parameterType)));
            }
        }
        // Built once here. The suggest type comes from the assertion, else INTERNAL.
        possibleValues = new FixedPossibleValuesResolver<Object>(findPossibleValues(),
                assertion != null ? assertion.suggestType() : SuggestType.INTERNAL);
    }

    /**
     * The assertion's values or options, else the constants of an enum, else true and false.
     */
    @SuppressWarnings("unchecked")
    private List<Suggest<Object>> findPossibleValues() {
        List<Suggest<Object>> values = new ArrayList<Suggest<Object>>();
        if (TrustAssertionInfo.areValues(assertion)) {
            // Each listed string is both the value and its label.
            for (String value : assertion.values()) {
                values.add(Suggest.<Object>of(value, value));
            }
        }
        else if (assertion != null && assertion.options() != Options.NoOptions.class) {
            try {
                // The options class is instantiated reflectively on each doSetValues. Any failure,
                // including one thrown by get, surfaces as IllegalStateException.
                Options<Object> options = (Options<Object>) assertion.options().newInstance();
                values.addAll(options.get(assertion.values(), (Object[]) assertion.args()));
            }
            catch (Exception e) {
                throw new IllegalStateException("Cannot create options " + assertion.options(), e);
            }
        }
        else if (parameterType != null && parameterType.isEnum()) {
            for (Object constant : parameterType.getEnumConstants()) {
                values.add(Suggest.of(constant, ((Enum<?>) constant).name()));
            }
        }
        else if (parameterType == boolean.class || parameterType == Boolean.class) {
            values.add(Suggest.<Object>of(Boolean.TRUE, "true"));
            values.add(Suggest.<Object>of(Boolean.FALSE, "false"));
        }
        // Empty for other types, so getProtectionType then rests on editability alone.
        return values;
    }

    /**
     * The type itself, or the element type of an array or of a collection with a class argument.
     */
    private Class<?> getElementType() {
        if (parameterType == null) {
            return null;
        }
        if (parameterType.isArray()) {
            return parameterType.getComponentType();
        }
        if (Collection.class.isAssignableFrom(parameterType)) {
            ParameterizedType generic = getParameterizedType();
            // Without generic information, including this base's null getParameterizedType, or
            // with a wildcard argument, the result is null and no type-based binding occurs.
            java.lang.reflect.Type argument = generic != null ? generic.getActualTypeArguments()[0] : null;
            return argument instanceof Class ? (Class<?>) argument : null;
        }
        return parameterType;
    }

    /**
     * Binds an id-like name without an entity: to an entity registered for the property, to the
     * declaring JPA entity for its id, or to the entity whose name precedes the id ending
     * ("customerId" gives Customer).
     */
    @Override
    public boolean autoUpdateEntityValidationInfo(IdFieldNameMatcher idMatcher) {
        // Runs only when unbound or bound to the NO_ENTITY placeholder, so a binding from the
        // assertion or the type is never overwritten.
        if (isExplicitNoEntity() || (vcontext != null && !Entity.NO_ENTITY.equals(vcontext.getEntity()))) {
            return false;
        }
        String name = getName();
        // Keeps the last segment: "order.customerId" gives "customerId"; a name without a dot is
        // kept whole.
        String property = name.substring(name.lastIndexOf('.') + 1);
        Class<?> declaring = getDeclaringType();
        Class<?> entity = NoEntity.TYPE;
        if (EntityMapper.isInferedEntity(declaring, property)) {
            entity = EntityMapper.toInferedEntity(declaring, property).id.getTypeAsClass();
        }
        else if (declaring != null && JPAUtils.getJpaEntityId(declaring, property, parameterType) != null) {
            entity = declaring;
        }
        else if (idMatcher.matches(property)) {
            entity = idMatcher.getEntityType(property);
        }
        // No binding is made when every rule fails or the matcher yields a no-entity class.
        if (EntityMapper.isNoEntityClass(entity)) {
            return false;
        }
        vcontext = new EntityValidationContext(new EntityValidationInfo(entity, DataType.isSingleValueType(parameterType)));
        return true;
    }

    public String getName() {
        return paramName;
    }

    @Override
    public String getParamName() {
        return paramName;
    }

    @Override
    public Class<?> getParameterType() {
        return parameterType;
    }

    @Override
    public Class<?> getNestedParameterType() {
        return parameterType;
    }

    @Override
    public Class<?> getDeclaringType() {
        return null;
    }

    @Override
    public HttpParameterType getHttpParameterType() {
        return httpParameterType;
    }

    @Override
    public boolean isRequired() {
        return required;
    }

    @Override
    public boolean isExplicitNoEntity() {
        // False before doSetValues, when assertion is still null.
        return assertion != null && assertion.isExplicitNoEntity();
    }

    @Override
    public boolean shouldWarn() {
        // Warns unless an assertion is marked ignored.
        return assertion == null || !assertion.ignored();
    }

    @Override
    public EntityValidationContext getEntityValidationInfo() {
        return vcontext;
    }

    @Override
    public PossibleValuesResolver<?> getPossibleValues() {
        return possibleValues;
    }

    /**
     * The assertion's type, else NUMBER for numbers and CHECKBOX for booleans, else null.
     */
    @Override
    public Type getHtmlInputFieldType() {
        // FROM_JAVA means the type is derived from the Java type below.
        if (assertion != null && assertion.type() != Type.FROM_JAVA) {
            return assertion.type();
        }
        // Maps primitives to wrappers so int reaches the Number test: int gives NUMBER, boolean
        // gives CHECKBOX, String gives null.
        Class<?> wrapper = org.springframework.util.ClassUtils.resolvePrimitiveIfNecessary(parameterType);
        if (Number.class.isAssignableFrom(wrapper)) {
            return Type.NUMBER;
        }
        return wrapper == Boolean.class ? Type.CHECKBOX : null;
    }

    /**
     * The assertion's constraints that differ from their defaults.
     */
    @Override
    public Map<String, Object> getInputConstraints() {
        Map<String, Object> constraints = new LinkedHashMap<String, Object>();
        if (assertion != null) {
            // Each default is a sentinel meaning unset. An assertion with only min=1 yields
            // {"min": 1}, and entries keep this fixed order.
            if (assertion.min() != Integer.MIN_VALUE) {
                constraints.put("min", assertion.min());
            }
            if (assertion.max() != Integer.MAX_VALUE) {
                constraints.put("max", assertion.max());
            }
            if (assertion.step() != 0) {
                constraints.put("step", assertion.step());
            }
            if (assertion.minLength() != 0) {
                constraints.put("minLength", assertion.minLength());
            }
            if (assertion.maxLength() != Integer.MAX_VALUE) {
                constraints.put("maxLength", assertion.maxLength());
            }
            if (assertion.pattern().length() > 0) {
                constraints.put("pattern", assertion.pattern());
            }
        }
        return constraints;
    }

    @Override
    public Object processArgument(Object argument) {
        return argument;
    }

    public TypeDescriptor nested(int nestingLevel) {
        return null;
    }

    /**
     * The generic type of the value, null when it is not parameterized.
     */
    public ParameterizedType getParameterizedType() {
        return null;
    }

    /**
     * The annotations of the parameter, field or method; the TrustAssertion is read from them.
     */
    Annotation[] getAnnotations() {
        // Without annotations the assertion stays null, so only type-based binding and values
        // apply.
        return new Annotation[0];
    }

    /**
     * The value of this parameter in the given object, null when it cannot be read.
     */
    public Object getValue(Object currentObject) {
        return null;
    }

    /**
     * Fixed suggested values.
     */
    public static class FixedPossibleValuesResolver<T> implements PossibleValuesResolver<T> {

        private final List<Suggest<T>> values;

        private SuggestType type;

        public FixedPossibleValuesResolver(List<Suggest<T>> values, SuggestType type) {
            // The list is kept as given; getValues ignores its arguments and returns this same
            // list on every call.
            this.values = values;
            this.type = type;
        }

        @Override
        public String[] getParams() {
            return new String[0];
        }

        @Override
        public List<Suggest<T>> getValues(List<?> arguments) {
            return values;
        }

        @Override
        public SuggestType getType() {
            return type;
        }

        @Override
        public void setType(SuggestType type) {
            // The suggest type can change after construction, unlike the values.
            this.type = type;
        }
    }
}
