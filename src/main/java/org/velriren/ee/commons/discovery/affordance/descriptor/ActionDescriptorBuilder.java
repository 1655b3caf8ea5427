package org.velriren.ee.commons.discovery.affordance.descriptor;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.velriren.ee.commons.discovery.affordance.descriptor.parameter.ActionParameterType;
import org.velriren.ee.commons.discovery.api.HTTPMethodDiscoverer;
import org.velriren.ee.commons.discovery.api.ParamDiscoverer;
import org.velriren.ee.commons.discovery.api.model.HttpParameterType;
import org.velriren.ee.commons.discovery.api.model.InternalActionInputParameter;
import org.velriren.ee.commons.discovery.api.model.MethodParameter;
import org.velriren.services.ActionDescriptor;

/**
 * Scans interface definitions and creates a ActionDescriptor containing the parameter information (InternalActionInputParameter).
 */

public class ActionDescriptorBuilder {

    private final ParamDiscoverer discoverer;
	private final HTTPMethodDiscoverer mDiscoverer;

    /**
     * Creates a new ActionDescriptor Builder with the specified ParamDiscoverer and HTTPMethodDiscoverer
     * @param pDiscoverer ParamDiscoverer Instance
     * @param metDiscoverer HTTPMethodDiscoverer Instance
     */
    public ActionDescriptorBuilder(final ParamDiscoverer pDiscoverer, final HTTPMethodDiscoverer metDiscoverer) {
        this.discoverer = pDiscoverer;
        this.mDiscoverer = metDiscoverer;
    }

    /**
     * Creates a new ActionDescriptor based on explicitly provided request parameters
     * @param affordanceDescriptors DescriptorParameters Instance
     * @param sourceClass Interface source class
     * @param beanMethod Interface
     * @param uriTemplateValues URI Template values
     * @param args Arguments
     * @param requestParamMap Request params
     * @param isRecurse Recurse sub-entities?
     * @return the built ActionDescriptor
     */
    public ActionDescriptor<InternalActionInputParameter> createActionDescriptor(
            final DescriptorParameters affordanceDescriptors,
            final Class<?> sourceClass,
            final Method beanMethod,
            final Map<String, Object> uriTemplateValues,
            final Object[] args,
            final Map<String, InternalActionInputParameter> requestParamMap,
            final boolean isRecurse) {
    	
        // The HTTP method is resolved from the bean method by the method discoverer, not from the
        // descriptor parameters.
        final ActionDescriptorImpl actionDescriptor = new ActionDescriptorImpl(beanMethod, mDiscoverer.getMethod(beanMethod), isRecurse, affordanceDescriptors.getParameters());

        // request params
        actionDescriptor.setRequestParam(requestParamMap);
        // Order matters here: request params go into the URI template values first, then path
        // variables, then headers. A later map with the same name overwrites the earlier value, so
        // a path variable beats a request param of that name.
        putAll(uriTemplateValues, requestParamMap);

        // path variables
        final Map<String, InternalActionInputParameter> pathVariableMap = getActionInputParameters(HttpParameterType.PATH_VARIABLE, affordanceDescriptors, args);
        actionDescriptor.setPathVariable(pathVariableMap);

        // uri template values has all path variables and values
        putAll(uriTemplateValues, pathVariableMap);

        // header params
        final Map<String, InternalActionInputParameter> requestHeaderMap = getActionInputParameters(HttpParameterType.HEADER, affordanceDescriptors, args);
        actionDescriptor.setRequestHeader(requestHeaderMap);
        putAll(uriTemplateValues, requestHeaderMap);

        // request body
        final Map<String, InternalActionInputParameter> requestBodyMap = getActionInputParameters(HttpParameterType.BODY, affordanceDescriptors, args);
        // Every body parameter is handed over in the order the descriptor lists its parameters.
        for (final InternalActionInputParameter value : requestBodyMap.values()) {
            actionDescriptor.setRequestBody(value);
        }

        // JSON request params
        final Map<String, InternalActionInputParameter> jsonParamMap = getActionInputParameters(HttpParameterType.JSONPARAM, affordanceDescriptors, args);
        for (final InternalActionInputParameter value : jsonParamMap.values()) {
            actionDescriptor.addJsonRequestParam(value);
        }

        return actionDescriptor;
    }

    /**
     * Puts the formatted values of the specified repository into the specified values
     * @param values Values
     * @param repository Attribute repository
     */
    private void putAll(final Map<String, Object> values, Map<String, InternalActionInputParameter> repository) {
    	for (Map.Entry<String, InternalActionInputParameter> entry : repository.entrySet()) {
    		// Stores the formatted value, not the raw argument, and replaces any value already
    		// under this key.
    		values.put(entry.getKey(), entry.getValue().getValueFormatted());
    	}
    }

    /**
     * Obtains the specified ActionInputParameters from the specified descriptor
     * @param type Parameter type
     * @param affordanceDescriptors Descriptor Parameters
     * @param args Arguments
     * @return Map of parameters by name
     */
    private Map<String, InternalActionInputParameter> getActionInputParameters(final HttpParameterType type, final DescriptorParameters affordanceDescriptors, final Object... args) {
        // LinkedHashMap keeps parameters in the order the descriptor lists them, which callers
        // rely on when joining names into a query template.
        final Map<String, InternalActionInputParameter> result = new LinkedHashMap<String, InternalActionInputParameter>();
        for (final MethodParameter beanMethodParameter : affordanceDescriptors.getParameters()) {
        	final int pi = beanMethodParameter.getParameterIndex();
        	Object argument;
        	// An index past the end of args gives a null argument instead of an exception, so
        	// fewer arguments than declared parameters is allowed.
        	if (pi < args.length) {
        		argument = args[pi];
        	} else {
        		argument = null;
        	}

        	// The cache key is the bean type plus the method parameter, so the same parameter on
        	// different bean types is discovered separately.
        	final MethodParameterKey key = new MethodParameterKey(affordanceDescriptors.getBeanType(), beanMethodParameter);
        	List<ActionParameterType> aparameters;
        	synchronized (ActionDescriptorBuilder.class) {
        		Map<HttpParameterType, List<ActionParameterType>> values = parameters.get(key);
        		if (values == null) {
        			values = new HashMap<HttpParameterType, List<ActionParameterType>>(4);
        			parameters.put(key, values);
        		}
        		
        		aparameters = values.get(type);
        		if (aparameters == null) {
        			// Discovery runs once per key and parameter type. Later calls reuse the cached
        			// list.
        			aparameters = discoverer.getParameters(beanMethodParameter, type);
        			values.put(type, aparameters);

        			// The size counts keys, not types. When the 101st distinct key is added, the whole
        			// cache is cleared, including the entry just stored. Its list is still used below,
        			// but it will be discovered again on the next call.
        			if (parameters.size() > 100) {
        				parameters.clear();
        			}
        		}
        	}

            for (final ActionParameterType param : aparameters) {
                // If two method parameters yield the same name, the later one replaces the earlier
                // in the result.
                result.put(param.getParamName(), new AnnotableActionInputParameter(param, param.processArgument(argument), param.getParamName()));
            }
        }
        return result;
    }

    /**
     * Obtains the request parameters from the specified descriptor
     * @param affordanceDescriptors Descriptor Parameters
     * @param args Arguments
     * @return Map of request parameters
     */
    public Map<String, InternalActionInputParameter> getRequestParams(final DescriptorParameters affordanceDescriptors, final Object[] args) {
        return getActionInputParameters(HttpParameterType.PARAM, affordanceDescriptors, args);
    }
    
    /**
     * Static, so the cache is shared by every builder instance.
     */
    static Map<MethodParameterKey, Map<HttpParameterType, List<ActionParameterType>>> parameters = new HashMap<MethodParameterKey, Map<HttpParameterType, List<ActionParameterType>>>();
    
    /**
     * Cache key for discovered parameter types. Equality and hash are null-safe on both fields.
     */
    static class MethodParameterKey {
		private final Class<?> beanType;
		private final MethodParameter methodParameter;
		
		public MethodParameterKey(Class<?> beanType, MethodParameter methodParameter) {
			this.beanType = beanType;
			this.methodParameter = methodParameter;
		}
		
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof MethodParameterKey)) return false;
			
			MethodParameterKey that = (MethodParameterKey)o;
			
			if (beanType != null ? !beanType.equals(that.beanType) : that.beanType != null) return false;
			return methodParameter != null ? methodParameter.equals(that.methodParameter) :
						that.methodParameter == null;
		}
		
		@Override
		public int hashCode() {
			int result = beanType != null ? beanType.hashCode() : 0;
			result = 31* result + (methodParameter != null ? methodParameter.hashCode() : 0);
			return result;
		}
    	
    }
}
