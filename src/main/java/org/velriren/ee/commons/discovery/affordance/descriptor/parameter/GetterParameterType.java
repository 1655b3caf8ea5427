/*
 * Describes an action parameter whose value is read by calling a no-argument getter on the current
 * object. The getter's return type, generic type, annotations and declaring class supply this
 * parameter's type information. The constructor makes the method accessible and then runs
 * doSetValues. After the base setup, doSetValues adds an entity validation context when an id
 * target class other than the no-entity marker is given. If the getter call fails, getValue logs
 * the error and returns the base implementation's value.
 */
package org.velriren.ee.commons.discovery.affordance.descriptor.parameter;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.velriren.ee.commons.TypeDescriptor;
import org.velriren.ee.commons.discovery.affordance.DataType;
import org.velriren.ee.commons.discovery.api.model.EntityValidationInfo;
import org.velriren.ee.commons.discovery.dashboard.model.Warning;
import org.velriren.ee.commons.discovery.entity.EntityMapper;
import org.velriren.ee.commons.discovery.entity.EntityValidationContext;
import org.velriren.ee.commons.discovery.resolve.NoEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parameter type which resolves values using a getter method.
 */
public class GetterParameterType extends ActionParameterTypeImpl {
    private static final Logger LOGGER = LoggerFactory.getLogger(GetterParameterType.class);

    private final Method method;
    private final Class<?> idFor;

    public GetterParameterType(final String paramName, final Method method) {
        // Uses NoEntity.TYPE, so doSetValues adds no entity validation context of its own.
        this(paramName, method, NoEntity.TYPE);
    }

    public GetterParameterType(final String paramName, final Method method, final Class<?> idFor) {
        super(paramName);
        this.method = method;
        // Lets invoke reach non-public getters; this must happen before any getValue call.
        this.method.setAccessible(true);
        this.idFor = idFor;

        // Initializes the possible values and the validation context.
        doSetValues();
    }

    @Override
    protected void doSetValues() {
        super.doSetValues();
        // Runs only when the base left no context and idFor names a real entity class. The flag
        // records whether the current parameterType is a single-value type according to DataType.
        if (vcontext == null && !EntityMapper.isNoEntityClass(idFor)) {
            vcontext = new EntityValidationContext(new EntityValidationInfo(idFor, DataType.isSingleValueType(parameterType)));
        }
    }

    @Override
    public String getName() {
        return paramName;
    }

    @Override
    public Class<?> getParameterType() {
        return method.getReturnType();
    }

    @Override
    public boolean shouldWarn() {
        return Warning.allowsWarnings(method);
    }

    @Override
    public Class<?> getNestedParameterType() {
        // The nested type is the getter's return type itself; no element type is unwrapped.
        return getParameterType();
    }

    @Override
    public Class<?> getDeclaringType() {
        return method.getDeclaringClass();
    }

    @Override
    public TypeDescriptor nested(int nestingLevel) {
        // Only level 0 is described; any deeper nesting level gives null.
        if (nestingLevel == 0) { //top level
            return TypeDescriptor.valueOf(method.getReturnType());
        }
        else {
            return null;
        }
    }

    @Override
    public ParameterizedType getParameterizedType() {
        final Type type = method.getGenericReturnType();
        // A non-generic return type such as String gives null here.
        return type instanceof ParameterizedType ? (ParameterizedType) type : null;
    }

    @Override
    Annotation[] getAnnotations() {
        return method.getAnnotations();
    }

    @Override
    public Object getValue(Object currentObject) {
        if (method == null)
            return super.getValue(currentObject);

        try {
            // A missing target object yields null without calling the getter.
            if (currentObject == null) {
                return null;
            }

            // Passing null as the argument array means no arguments; a getter that needs arguments
            // throws IllegalArgumentException, which is logged below.
            return method.invoke(currentObject, (Object[]) null);
        }
        catch (final IllegalArgumentException e) {
            LOGGER.error("Error getting value", e);
        }
        catch (final IllegalAccessException e) {
            LOGGER.error("Error getting value", e);
        }
        catch (final InvocationTargetException e) {
            LOGGER.error("Error getting value", e);
        }

        // Reached only after one of the three logged exceptions.
        return super.getValue(currentObject);
    }
}
