package org.velriren.ee.commons.discovery.affordance.descriptor;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.velriren.ee.commons.StringUtils;
import org.velriren.ee.commons.discovery.api.HTTPMethodDiscoverer;
import org.velriren.ee.commons.discovery.api.MappingDiscoverer;
import org.velriren.ee.commons.discovery.api.ParamDiscoverer;
import org.velriren.ee.commons.discovery.api.model.InternalActionInputParameter;
import org.velriren.ee.commons.web.PartialUriTemplate;
import org.velriren.services.ActionDescriptor;

public class ActionDescriptorRepositoryBuilder {

	private final MappingDiscoverer mappingDiscoverer;
	private final ActionDescriptorBuilder actionBuilder;

	/**
	 * Static, so it applies to every builder and is read each time linkTo runs.
	 */
	private static boolean recurseSubEntities = false;

	/**
	 * Creates a new ActionDescriptorRepository Builder with the specified Mapping Discoverer, Param Discoverer,and HTTPMethod Discoverer
	 * @param mappingDiscoverer Mapping Discoverer
	 * @param pDiscoverer ParamDiscoverer Instance
	 * @param mDiscoverer HTTPMethodDiscoverer Instance
	 */
	public ActionDescriptorRepositoryBuilder(final MappingDiscoverer mappingDiscoverer,
	                                         final ParamDiscoverer pDiscoverer,
	                                         final HTTPMethodDiscoverer mDiscoverer) {
		this.mappingDiscoverer = mappingDiscoverer;
		this.actionBuilder = new ActionDescriptorBuilder(pDiscoverer, mDiscoverer);
	}

	/**
	 * Specifies whether to traverse sub-entities
	 * @param recurse T/F
	 */
	public static void setRecurseSubEntities(final boolean recurse) {
		ActionDescriptorRepositoryBuilder.recurseSubEntities = recurse;
	}

	/**
	 * Returns whether to traverse sub-entities
	 * @return boolean value
	 */
	public static boolean isRecurseSubEntities() {
		return recurseSubEntities;
	}

	/**
	 * Creates an instance of ActionDescriptorRepository from the specified source.
	 * @param sourceClass Source Class
	 * @param beanMethod Interface based on sourceClass
	 * @param args Arguments
	 * @return ActionDescriptorRepository Instance
	 */
	public ActionDescriptorRepository linkTo(final Class<?> sourceClass, final Method beanMethod, final Object... args) {
		final String pathMapping = this.mappingDiscoverer.getMapping(sourceClass, beanMethod);
		final DescriptorParameters affordanceDescriptors = new DescriptorParameters(sourceClass, beanMethod);

		final Map<String, InternalActionInputParameter> requestParams = actionBuilder.getRequestParams(affordanceDescriptors, args);
		final Set<String> params = requestParams.keySet();

		// For example, "/users" with params id and name becomes "/users{?id,name}". No params
		// leave the mapping unchanged.
		final String mapping = getMapping(pathMapping, params);
		// The fixed host only makes the string a full URI for the template. The variable names
		// taken from it do not depend on the host.
		final PartialUriTemplate partialUriTemplate = new PartialUriTemplate("http://localhost/" + mapping);

		final Map<String, Object> uriTemplateVariables = new HashMap<String, Object>();
		final List<String> names = partialUriTemplate.getVariableNames();

		// Arguments are matched to template variables by position, stopping at the shorter of the
		// two. In createActionDescriptor these raw values are then overwritten by formatted values
		// for names that are also request params, path variables or headers.
		for (int i = 0; i < args.length && names.size() > i; i++) {
			uriTemplateVariables.put(names.get(i), args[i]);
		}

		final ActionDescriptor<InternalActionInputParameter> actionDescriptor = actionBuilder.createActionDescriptor(
				affordanceDescriptors,
				sourceClass,
				beanMethod,
				uriTemplateVariables,
				args,
				requestParams,
				recurseSubEntities);

		// The singleton list cannot be changed, so this repository always holds exactly one
		// descriptor.
		return new ActionDescriptorRepository(Collections.singletonList(actionDescriptor));
	}

	/**
	 * Returns the path mapping with the parameter collection appended as a query template
	 * @param pathMapping path mapping
	 * @param params parameter collection
	 * @return the accompanying Mapping path String value
	 */
	public static String getMapping(final String pathMapping, final Collection<String> params) {
		return getMapping(pathMapping, join(params));
	}

	/**
	 * Joins the specified parameters into a single parameter String
	 * @param params Parameters
	 * @return String value of joined parameters
	 */
	private static String join(final Collection<String> params) {
		final StringBuilder sb = new StringBuilder();
		for (final String param : params) {
			// The comma goes only between names. For example, [a, b] gives "a,b" and an empty
			// collection gives "".
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(param);
		}
		return sb.toString();
	}

	/**
	 * Creates the REST path based on the specified values
	 * @param pathMapping Path Mapping
	 * @param query Query
	 * @return the accompanying REST path String value
	 */
	private static String getMapping(final String pathMapping, final String query) {
		return StringUtils.hasLength(query) ? pathMapping + "{?" + query + "}" : pathMapping;
	}
}
