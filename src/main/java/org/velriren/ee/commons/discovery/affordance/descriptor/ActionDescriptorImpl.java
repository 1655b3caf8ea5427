/*
 * Collects the inputs of one HTTP action, grouped by where the request carries them, and flattens
 * the body's Java type into named body parameters by bean introspection. Callers fill the groups
 * through the setters and addJsonRequestParam. getActionInputParameter then searches all groups,
 * while getBodyParameters rebuilds its list on every call by walking the body type through
 * addProperties. Because that walk reads recurseSubEntities and wildCardCollections each time,
 * both flags must be set before the body parameters are read.
 */
package org.velriren.ee.commons.discovery.affordance.descriptor;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.velriren.ee.commons.discovery.affordance.DataType;
import org.velriren.ee.commons.discovery.affordance.descriptor.parameter.GetterParameterType;
import org.velriren.ee.commons.discovery.adapters.DiscoveryClasses;
import org.velriren.ee.commons.discovery.api.model.InternalActionInputParameter;
import org.velriren.ee.commons.discovery.api.model.MethodParameter;
import org.velriren.ee.commons.discovery.entity.EntityMapper;
import org.velriren.ee.commons.discovery.entity.JPAUtils;
import org.velriren.ee.commons.discovery.entity.TrustAssertionInfo;
import org.velriren.ee.commons.discovery.resolve.NoEntity;
import org.velriren.ee.commons.web.RequestMethod;
import org.velriren.services.ActionDescriptor;

/**
 * The inputs of one HTTP method of a handler: request params, path variables, headers, JSON params
 * and the request body, whose readable properties are listed as body parameters.
 */
public class ActionDescriptorImpl implements ActionDescriptor<InternalActionInputParameter> {

    private final String actionName;

    private final String httpMethod;

    /**
     * Starts as an immutable empty map so lookups work before any setter runs; the setters keep
     * the exact map reference they are given.
     */
    private Map<String, InternalActionInputParameter> requestParams = Collections.emptyMap();

    private Map<String, InternalActionInputParameter> pathVariables = Collections.emptyMap();

    private Map<String, InternalActionInputParameter> requestHeaders = Collections.emptyMap();

    /**
     * Insertion ordered; a second JSON parameter with the same name replaces the first.
     */
    private final Map<String, InternalActionInputParameter> jsonParams = new LinkedHashMap<String, InternalActionInputParameter>();

    private InternalActionInputParameter requestBody;

    private boolean wildCardCollections;

    private boolean recurseSubEntities;

    public ActionDescriptorImpl(String actionName, String httpMethod) {
        this.actionName = actionName;
        this.httpMethod = httpMethod;
    }

    /**
     * The action name is the Java method name and the HTTP method is requestMethod's name(), e.g.
     * GET.
     */
    public ActionDescriptorImpl(Method method, RequestMethod requestMethod, boolean recurseSubEntities, MethodParameter[] parameters) {
        this(method.getName(), requestMethod.name());
        this.recurseSubEntities = recurseSubEntities;
    }

    @Override
    public String getHttpMethod() {
        return httpMethod;
    }

    public void setRequestParam(Map<String, InternalActionInputParameter> requestParams) {
        this.requestParams = requestParams;
    }

    public void setPathVariable(Map<String, InternalActionInputParameter> pathVariables) {
        this.pathVariables = pathVariables;
    }

    public void setRequestHeader(Map<String, InternalActionInputParameter> requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    public void setRequestBody(InternalActionInputParameter requestBody) {
        this.requestBody = requestBody;
    }

    public void addJsonRequestParam(InternalActionInputParameter param) {
        jsonParams.put(param.getName(), param);
    }

    public void setWildCardCollections(boolean wildCardCollections) {
        this.wildCardCollections = wildCardCollections;
    }

    public void setRecurseSubEntities(boolean recurseSubEntities) {
        this.recurseSubEntities = recurseSubEntities;
    }

    /**
     * Looked up among request params, path variables, headers and JSON params, in that order.
     */
    @Override
    @SuppressWarnings("unchecked")
    public InternalActionInputParameter getActionInputParameter(String name) {
        // Order decides conflicts: a name present both as request param and path variable resolves
        // to the request param. A raw array is used to iterate the four maps, hence the unchecked
        // suppression.
        for (Map<String, InternalActionInputParameter> params : new Map[] { requestParams, pathVariables, requestHeaders, jsonParams }) {
            InternalActionInputParameter param = params.get(name);
            if (param != null) {
                return param;
            }
        }
        // The request body is not searched, so a body property name yields null here.
        return null;
    }

    @Override
    public Collection<String> getRequestParamNames() {
        return requestParams.keySet();
    }

    @Override
    public InternalActionInputParameter getRequestBody() {
        return requestBody;
    }

    /**
     * One parameter per readable property of the body type, e.g. "name" and "account". With
     * recurseSubEntities, a bean property that is no entity is replaced by its own properties
     * ("address.city"); with wildCardCollections too, a collection of such beans also lists its
     * element properties ("lines[*].qty"). JsonIgnore'd properties and cycles are skipped.
     */
    @Override
    public List<InternalActionInputParameter> getBodyParameters() {
        List<InternalActionInputParameter> params = new ArrayList<InternalActionInputParameter>();
        if (requestBody != null) {
            // A fresh visiting set and an empty prefix per call, so top-level names carry no dot
            // and no state leaks between calls.
            addProperties(requestBody.getParameterType(), "", params, new HashSet<Class<?>>());
        }
        return params;
    }

    private void addProperties(Class<?> beanType, String prefix, List<InternalActionInputParameter> params, Set<Class<?>> visiting) {
        // A non-bean body such as String yields no parameters. A type already on the current path
        // returns at once, which cuts cycles such as Order to Line to Order.
        if (!isBean(beanType) || !visiting.add(beanType)) {
            return;
        }
        PropertyDescriptor[] properties;
        try {
            // Stopping at Object leaves out the getClass property.
            properties = Introspector.getBeanInfo(beanType, Object.class).getPropertyDescriptors();
        }
        catch (IntrospectionException e) {
            throw new IllegalArgumentException("Cannot read the properties of " + beanType, e);
        }
        for (PropertyDescriptor property : properties) {
            Method getter = property.getReadMethod();
            // Bridge getters are skipped so a generic override does not list the same property
            // twice.
            if (getter == null || getter.isBridge() || isIgnored(beanType, property.getName(), getter)) {
                continue;
            }
            String name = prefix + org.velriren.ee.commons.discovery.BeanPropertyUtils.getPropertyName(getter);
            Class<?> type = getter.getReturnType();
            // Entity-typed properties stay a single parameter and are never expanded, since they
            // are sent as ids.
            boolean entity = EntityMapper.isSecureIdContainer(type) || JPAUtils.isJpaEntity(type);
            // Expansion replaces the property, so "address" itself is not listed, only its leaves
            // such as "address.city".
            if (recurseSubEntities && !entity && isBean(type)) {
                addProperties(type, name + ".", params, visiting);
                continue;
            }
            // The value is null. The full prefixed name is passed, and the field's TrustAssertion
            // can bind the parameter to an entity through getIdFor.
            params.add(new AnnotableActionInputParameter(new GetterParameterType(name, getter, getIdFor(beanType, property.getName())),
                    null, name));
            // Null for raw collections, wildcard arguments and maps, which have two type
            // arguments; no element expansion happens then.
            Class<?> element = getElementType(getter.getGenericReturnType());
            // The collection property itself was already added above; its element's properties
            // follow it. Only SecureIdContainer elements are excluded here, and elements that are
            // not beans add nothing because addProperties rejects them.
            if (recurseSubEntities && wildCardCollections && !DataType.isSingleValueType(type) && element != null
                    && !EntityMapper.isSecureIdContainer(element)) {
                addProperties(element, name + TrustAssertionInfo.WildCardUtils.toJson(), params, visiting);
            }
        }
        // Removal on exit lets one type appear in sibling branches, e.g. billing and shipping both
        // of type Address; only real cycles are cut.
        visiting.remove(beanType);
    }

    /**
     * Application classes that are no enums; JDK types are values.
     */
    private static boolean isBean(Class<?> type) {
        // The prefix test also matches javax packages, so their types are treated as plain values
        // too.
        return !type.isPrimitive() && !type.isArray() && !type.isEnum() && !type.isInterface() && !type.getName().startsWith("java");
    }

    private static boolean isIgnored(Class<?> beanType, String property, Method getter) {
        // The annotation type comes from DiscoveryClasses; it is checked on the getter first, then
        // on the same-named field anywhere in the hierarchy.
        Class<? extends java.lang.annotation.Annotation> ignore = DiscoveryClasses.INSTANCE.getJsonIgnore();
        if (getter.isAnnotationPresent(ignore)) {
            return true;
        }
        Field field = findField(beanType, property);
        return field != null && field.isAnnotationPresent(ignore);
    }

    /**
     * The entity class of an entity TrustAssertion on the property's field, else NoEntity.
     */
    private static Class<?> getIdFor(Class<?> beanType, String property) {
        // A property without a same-named field, e.g. one computed by its getter, always gets
        // NoEntity.
        Field field = findField(beanType, property);
        if (field != null) {
            TrustAssertionInfo info = TrustAssertionInfo.get(field);
            if (info.isEntity()) {
                return info.idFor();
            }
        }
        return NoEntity.TYPE;
    }

    private static Field findField(Class<?> beanType, String name) {
        // The first class declaring the name wins, so a subclass field shadows a superclass field
        // of the same name; Object is never searched.
        for (Class<?> c = beanType; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            }
            catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }

    private static Class<?> getElementType(Type type) {
        // Arrays give their component type, e.g. String[] gives String.
        if (type instanceof Class && ((Class<?>) type).isArray()) {
            return ((Class<?>) type).getComponentType();
        }
        if (type instanceof ParameterizedType) {
            Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
            // Only single-argument generics with a concrete class argument qualify: List<Line>
            // gives Line, while List<T> and Map<K, V> give null.
            if (arguments.length == 1 && arguments[0] instanceof Class) {
                return (Class<?>) arguments[0];
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // Prints e.g. "POST createOrder".
        return httpMethod + " " + actionName;
    }
}
