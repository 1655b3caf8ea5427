/*
 * Collects what discovery learns about one handler pattern: its HTTP methods, path variables,
 * request params, request body, returned entity or returned fields, and an action descriptor per
 * request method. Request params are built from the first descriptor inside setActionDescriptors,
 * so that call must come before resolveInferibleEntities, which lets descriptor parameters infer
 * entities through an IdFieldNameMatcher and rebuilds the affected EntityVarInfo entries.
 * setReturned reads the handler method's return class and trust assertion.
 * resolveInferibleEntities then either refines the returned entity's nested fields or records them
 * as returnedParams.
 */
package org.velriren.ee.commons.discovery.api.model;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.velriren.ee.commons.discovery.HandlerMethod;
import org.velriren.ee.commons.discovery.HandlerPattern;
import org.velriren.ee.commons.discovery.Reportable;
import org.velriren.ee.commons.discovery.affordance.descriptor.AbstractActionInputParameter;
import org.velriren.ee.commons.discovery.affordance.descriptor.ActionDescriptorImpl;
import org.velriren.ee.commons.discovery.affordance.descriptor.ActionDescriptorRepository;
import org.velriren.ee.commons.discovery.affordance.descriptor.AnnotableActionInputParameter;
import org.velriren.ee.commons.discovery.affordance.descriptor.parameter.CustomizableActionParameterType;
import org.velriren.ee.commons.discovery.api.impl.AbstractEndpointDiscoverer;
import org.velriren.ee.commons.discovery.dashboard.model.MethodInfo;
import org.velriren.ee.commons.discovery.entity.Entity;
import org.velriren.ee.commons.discovery.entity.EntityMapper;
import org.velriren.ee.commons.discovery.entity.IdFieldNameMatcher;
import org.velriren.ee.commons.discovery.entity.IdFor;
import org.velriren.ee.commons.discovery.entity.TrustAssertionInfo;
import org.velriren.ee.commons.web.RequestMethod;
import org.velriren.services.ActionDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HandlerSummary implements Reportable {

	private static Logger logger = LoggerFactory.getLogger(HandlerSummary.class);

	public final static String HANDLER_SUMMARY = "HANDLER_SUMMARY";

	public final static String RETURNED_IDFOR = "RETURNED_IDFOR";

	/**
	 * Keyed by variable name; setPathVariables replaces the whole map.
	 */
	Map<String, EntityVarInfo> pathVariables = new HashMap<>(4);

	/**
	 * Starts as the immutable empty map; setActionDescriptors swaps in a HashMap only when the
	 * repository holds at least one descriptor.
	 */
	Map<String, EntityVarInfo> requestParams = Collections.emptyMap();

	/**
	 * Filled by resolveInferibleFromReturned only when the returned class maps to NO_ENTITY.
	 */
	public final Map<String, EntityVarInfo> returnedParams = new HashMap<>(4);

	List<RequestMethod> requestMethods = new ArrayList<>();

	RequestBodyInfo bodyInfo;

	Entity returnedEntity;

	Class<?> returnedClass;

	public final HandlerPattern handlerPattern;

	Class<?> domainClass;

	URI basePath;

	IdFor returnedIdFor;

	ActionDescriptorRepository actionDescriptors;

	boolean used;

	boolean reported;

	public HandlerSummary(HandlerPattern handlerPattern, List<RequestMethod> activeRequestMethods) {
		this.handlerPattern = handlerPattern;
		this.requestMethods.addAll(activeRequestMethods);
	}

	public void setReturnedEntity(Class<?> returnedClass, Entity returnedEntity) {
		this.returnedClass = returnedClass;
		findSubEntities(returnedClass);
		this.returnedEntity = returnedEntity;
	}

	public HandlerPattern getHandlerPattern() {
		return handlerPattern;
	}

	public MethodInfo getMethodInfo() {
		return new MethodInfo(handlerPattern.getMethod());
	}

	public List<RequestMethod> getRequestMethods() {
		return requestMethods;
	}

	public Map<String, EntityVarInfo> getRequestParams() {
		return requestParams;
	}

	public void setBodyInfo(RequestBodyInfo paramInfo) {
		this.bodyInfo = paramInfo;
	}

	public RequestBodyInfo getBodyInfo() {
		return bodyInfo;
	}

	public Map<String, EntityVarInfo> getPathVariables() {
		return pathVariables;
	}

	public void setPathVariables(Map<String, EntityVarInfo> pathVariables) {
		this.pathVariables = pathVariables;
	}

	public Entity getReturned() {
		return returnedEntity;
	}

	public Class<?> getReturnedClass() {
		return returnedClass;
	}

	public Class<?> getDomainClass() {
		return domainClass;
	}

	public void setDomainClass(Class<?> domainClass) {
		this.domainClass = domainClass;
	}

	public void setBasePath(URI basePath) {
		this.basePath = basePath;
	}

	public void setReturnedIdFor(IdFor idFor) {
		this.returnedIdFor = idFor;
	}

	public IdFor getReturnedIdFor() {
		return returnedIdFor;
	}

	/**
	 * Returns null, with a debug log, until a repository has been set.
	 */
	public ActionDescriptor<InternalActionInputParameter> getActionDescriptor(RequestMethod method) {

		if (actionDescriptors == null) {
			logger.debug("No descriptors for method: {}", handlerPattern);
		}

		return actionDescriptors != null ? actionDescriptors.getActionDescriptor(method) : null;

	}

	/**
	 * Request params come only from the first descriptor. Each of its parameters must be an
	 * InternalActionInputParameter or the cast throws ClassCastException. A null or empty
	 * repository leaves requestParams unchanged.
	 */
	public void setActionDescriptors(ActionDescriptorRepository actionDescriptors) {
		this.actionDescriptors = actionDescriptors;

		if (actionDescriptors != null && actionDescriptors.size() != 0) {
			requestParams = new HashMap<>();
			ActionDescriptor<InternalActionInputParameter> firstDescriptor = actionDescriptors.getFirst();
			for (String name : firstDescriptor.getRequestParamNames()) {

				EntityVarInfo vinfo = new EntityVarInfo((InternalActionInputParameter) firstDescriptor.getActionInputParameter(name));
				requestParams.put(vinfo.getName(), vinfo);
			}
		}
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("HandlerSummary [");
		if (handlerPattern != null) {
			builder.append("handlerPattern=");
			builder.append(handlerPattern);
		}
		builder.append("]");
		return builder.toString();
	}

	/**
	 * A later parameter with the same name overwrites an earlier one.
	 */
	private void setReturnedInfo(Collection<InternalActionInputParameter> returnedParameter) {
		for (InternalActionInputParameter param : returnedParameter) {
			returnedParams.put(param.getName(), new EntityVarInfo(param, true));
		}
	}

	/**
	 * Return classes that EntityMapper treats as no-entity leave returnedClass and returnedEntity
	 * null, which makes resolveInferibleFromReturned return early. A trust assertion marking the
	 * method as an entity takes precedence over the class lookup, which defaults to NO_ENTITY.
	 * returnedIdFor is set on every call.
	 */
	public void setReturned() {
		HandlerMethod handlerMethod = getHandlerPattern().getHandlerMethod();
		Class<?> returnClass = handlerMethod.getReturnClass();
		TrustAssertionInfo trustInfo = TrustAssertionInfo.get(handlerMethod);
		if (!EntityMapper.isNoEntityClass(returnClass)) {
			if (trustInfo.isEntity()) {
				setReturnedEntity(returnClass, trustInfo.toIdFor().toEntity());
			}
			else {
				setReturnedEntity(returnClass, AbstractEndpointDiscoverer.getEntity(returnClass, Entity.NO_ENTITY));
			}
		}

		setReturnedIdFor(trustInfo.idForIfAnnotated());

	}

	public Map<String, EntityVarInfo> getReturnedParams() {
		return returnedParams;
	}

	public URI getBasePath() {
		return basePath;
	}

	/**
	 * For each request method that has a descriptor, body parameters always get a chance to infer
	 * their entity. Request params and path variables that still map to NO_ENTITY are replaced by
	 * a fresh EntityVarInfo when their parameter reports a change; already mapped entries are left
	 * alone. The empty default requestParams map has no entries, so its entries are never set. The
	 * returned side is resolved once after the loop.
	 */
	public void resolveInferibleEntities(IdFieldNameMatcher idMatcher) {

		for (RequestMethod requestMethod : getRequestMethods()) {
			ActionDescriptor<InternalActionInputParameter> descriptor = getActionDescriptor(requestMethod);

			if (descriptor == null) {
				continue;
			}

			for (InternalActionInputParameter param : descriptor.getBodyParameters()) {
				param.autoUpdateEntityValidationInfo(idMatcher);
			}

			for (Map.Entry<String, EntityVarInfo> entry : getRequestParams().entrySet()) {
				if (entry.getValue().getEntity() != Entity.NO_ENTITY) {
					continue;
				}
				InternalActionInputParameter param = (InternalActionInputParameter) descriptor.getActionInputParameter(entry.getKey());
				if (param != null && param.autoUpdateEntityValidationInfo(idMatcher)) {
					entry.setValue(new EntityVarInfo(param));
				}

			}

			for (Map.Entry<String, EntityVarInfo> entry : getPathVariables().entrySet()) {
				if (entry.getValue().getEntity() != Entity.NO_ENTITY) {
					continue;
				}
				InternalActionInputParameter param = (InternalActionInputParameter) descriptor.getActionInputParameter(entry.getKey());
				if (param != null && param.autoUpdateEntityValidationInfo(idMatcher)) {
					entry.setValue(new EntityVarInfo(param));
				}

			}

		}

		resolveInferibleFromReturned(idMatcher);
	}

	/**
	 * A returned entity other than NO_ENTITY means the returned class is itself an entity, so only
	 * inference on its nested parameters runs. NO_ENTITY instead stores those parameters as
	 * returnedParams for reporting. Null means setReturned found no entity class.
	 */
	private void resolveInferibleFromReturned(IdFieldNameMatcher idMatcher) {
		Entity returned = getReturned();
		if (returned == null) {
			return;
		}

		Collection<InternalActionInputParameter> returnedParameters = findSubEntities(getReturnedClass());

		if (returned != Entity.NO_ENTITY) {

			for (InternalActionInputParameter parameter : returnedParameters) {
				parameter.autoUpdateEntityValidationInfo(idMatcher);
			}
		}
		else {
			// Sub entities
			setReturnedInfo(returnedParameters);
		}

	}

	/**
	 * Builds a throwaway GET descriptor with an empty path, whose request body is the given class,
	 * with wildcard collections and sub-entity recursion turned on. It returns the body parameters
	 * the descriptor derives from that class, or null for a null class.
	 */
	public static Collection<InternalActionInputParameter> findSubEntities(Class<?> entity) {

		if (entity == null) {
			return null;
		}

		ActionDescriptorImpl descriptor = new ActionDescriptorImpl("", "GET");
		descriptor.setWildCardCollections(true);
		descriptor.setRecurseSubEntities(true);
		AbstractActionInputParameter internalActionInputParameter = new AnnotableActionInputParameter(new CustomizableActionParameterType("body", entity), null, null);
		descriptor.setRequestBody(internalActionInputParameter);

		return descriptor.getBodyParameters();
	}

	public void setUsed(boolean used) {
		this.used = used;
	}

	public boolean isUsed() {
		return used;
	}

	@Override
	public void setReported(boolean reported) {
		this.reported = reported;
	}

	@Override
	public boolean isReported() {
		return reported;
	}

}
