/*
 * Builds the data model for a dashboard that shows web handler mappings, the entities they use or
 * return, editable-variable statistics and warnings. fillData turns each HandlerSummary into one
 * MappingInfo per request method that has an action descriptor, and it updates the shared
 * DashboardSummary counters as it goes. prepareData must run after fillData because it reads the
 * collected mappings. It groups them per entity into EntityInfo objects, sorts everything and adds
 * warnings for protected mappings. The nested DashboardSummary turns its counters into percentages
 * and colour statuses, and MappingInfo holds the variables of one path and method pair.
 */
package org.velriren.ee.commons.discovery.dashboard.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import java8.util.function.Predicate;
import java8.util.stream.Collectors;
import java8.util.stream.Stream;
import java8.util.stream.StreamSupport;

import org.velriren.ee.commons.IDEUtils;
import org.velriren.ee.commons.discovery.HandlerPattern;
import org.velriren.ee.commons.discovery.Reportable;
import org.velriren.ee.commons.discovery.api.model.EntityVarInfo;
import org.velriren.ee.commons.discovery.api.model.HandlerSummary;
import org.velriren.ee.commons.discovery.api.model.HttpParameterType;
import org.velriren.ee.commons.discovery.api.model.InternalActionInputParameter;
import org.velriren.ee.commons.discovery.api.model.RequestBodyInfo;
import org.velriren.ee.commons.discovery.entity.Entity;
import org.velriren.ee.commons.discovery.entity.EntityMapper;
import org.velriren.ee.commons.discovery.entity.IdFor;
import org.velriren.ee.commons.web.RequestMethod;
import org.velriren.services.ActionDescriptor;
import org.velriren.services.ProtectionType;

/**
 * Model root. The mappings list is filled by fillData or add and is read by prepareData.
 */
public class DashboardInfo extends ModelBase {

	private static final long serialVersionUID = -1898795671387411186L;
	/**
	 * Filled only by prepareData, which adds one EntityInfo for each entity other than NO_ENTITY.
	 */
	List<MappingInfo> mappings = new ArrayList<>();
	List<EntityInfo> entities = new ArrayList<>();
	DashboardSummary editableSummary = new DashboardSummary();

	/**
	 * The entities and warnings entries are put later, by prepareData. The eclipsePlugin flag is
	 * true only when IDEUtils reports Eclipse.
	 */
	public DashboardInfo() {
		put("mappings", mappings);
		put("editableSummary", editableSummary);
		put("eclipsePlugin", IDEUtils.isPlugin() == IDEUtils.IDE.ECLIPSE);
	}

	public DashboardInfo add(MappingInfo mapping) {
		mappings.add(mapping);
		return this;
	}

	public List<MappingInfo> getMappings() {
		return mappings;
	}

	/**
	 * Linear search on the path pattern string. Returns the first mapping with that pattern,
	 * whatever its method, or null when no mapping matches.
	 */
	public MappingInfo getMapping(String name) {
		for (MappingInfo mapping : mappings) {
			if (mapping.mapping.equals(name))
				return mapping;
		}
		return null;
	}

	public boolean hasMappingInfo() {
		return !mappings.isEmpty();
	}

	public DashboardSummary getEditableSummary() {
		return editableSummary;
	}

	/**
	 * Path variables and the returned value are processed once per handler before the method loop.
	 * So their totals count each handler once, while body and request-parameter totals count once
	 * for each request method that has a descriptor. A request method without a descriptor adds no
	 * mapping.
	 */
	public void fillData(Collection<HandlerSummary> collection) {
		DashboardSummary summary = getEditableSummary();
		for (HandlerSummary hsummary : collection) {
			HandlerPattern hpattern = hsummary.getHandlerPattern();
			List<EntityVarInfo> pathVariables = fillPathVariables(summary, hsummary);
			EntityVarInfo returned = fillReturned(summary, hsummary);
			RequestBodyInfo binfo = hsummary.getBodyInfo();
			for (RequestMethod requestMethod : hsummary.getRequestMethods()) {
				ActionDescriptor<InternalActionInputParameter> descriptor = hsummary.getActionDescriptor(requestMethod);
				if (descriptor != null) {
					MappingInfo minfo = new MappingInfo(hpattern.pattern, pathVariables, requestMethod.name(),
							hsummary.getMethodInfo(), binfo, false, hsummary);
					minfo.setReturnType(returned, new ArrayList<>(hsummary.getReturnedParams().values()));
					if (binfo != null) {
						fillBodyInfo(summary, minfo, descriptor, binfo, hsummary);
					}
					minfo.setUsed(hsummary.isUsed());
					minfo.setParameters(fillRequestParameters(summary, descriptor, hsummary));
					add(minfo);
				}
			}
		}
	}

	/**
	 * Each path variable raises the total, but only those whose protection type is editable go
	 * into the editable set. For example, 3 variables with 1 editable give 1 out of 3.
	 */
	private List<EntityVarInfo> fillPathVariables(DashboardSummary summary, HandlerSummary hsummary) {
		List<EntityVarInfo> pathVariables = new ArrayList<>(hsummary.getPathVariables().values());
		for (EntityVarInfo entityVarInfo : pathVariables) {
			if (entityVarInfo.getProtectionType().isEditable()) {
				summary.addEditablePathVariable(entityVarInfo, hsummary);
			}
			summary.incPathVariableTotal();
		}
		return pathVariables;
	}

	/**
	 * Returns null when the handler returns nothing, and then no returned counters change.
	 */
	private EntityVarInfo fillReturned(DashboardSummary summary, HandlerSummary hsummary) {
		EntityVarInfo returned = null;
		if (hsummary.getReturned() != null) {
			returned = new EntityVarInfo("", hsummary.getReturnedClass(), hsummary.getReturned(), HttpParameterType.BODY, true);
			// Enum return values get real-time whitelist protection. They are also kept out of the
			// returned-non-entity count below.
			if (hsummary.getReturnedClass().isEnum()) {
				returned.setProtection(ProtectionType.REAL_TIME_WHITELIST);
			}
			if (hsummary.getReturned().equals(Entity.NO_ENTITY) && !hsummary.getReturnedClass().isEnum()) {
				summary.incReturnedNotEntity(hsummary, returned);
			}
			summary.incReturnedTotal();
		}
		return returned;
	}

	private void fillBodyInfo(DashboardSummary summary, MappingInfo minfo, ActionDescriptor<InternalActionInputParameter> descriptor,
			RequestBodyInfo binfo, HandlerSummary hpattern) {
		// The resolved body parameters drive both the formatted body text, which replaces
		// MappingInfo's preset bodyText, and the per-field details.
		List<InternalActionInputParameter> aparameters = DashboardUtils.getBodyParameters(descriptor, binfo.getSize());
		minfo.setBodyText(DashboardUtils.formatRequestBody(aparameters));
		List<EntityVarInfo> bodyDetails = new ArrayList<>();
		for (InternalActionInputParameter parameter : aparameters) {
			EntityVarInfo vinfo = new EntityVarInfo(parameter);
			bodyDetails.add(vinfo);
			if (vinfo.isEditableVar()) {
				summary.addEditableRequestBody(vinfo, hpattern);
			}
			summary.incRequestBodyTotal();
		}
		minfo.setBodyDetailEntities(bodyDetails);
	}

	private List<EntityVarInfo> fillRequestParameters(DashboardSummary summary, ActionDescriptor<InternalActionInputParameter> descriptor,
			HandlerSummary hpattern) {
		// Resolves each request parameter name to its input parameter through the same descriptor.
		List<InternalActionInputParameter> rparameters = StreamSupport.stream(descriptor
				.getRequestParamNames())
				.map((n) -> descriptor.getActionInputParameter(n))
				.collect(Collectors.toList());
		List<EntityVarInfo> requestParameters = new ArrayList<>();
		for (InternalActionInputParameter parameter : rparameters) {
			EntityVarInfo vinfo = new EntityVarInfo(parameter);
			requestParameters.add(vinfo);
			if (vinfo.isEditableVar())
				summary.addEditableRequestParam(vinfo, hpattern);
			summary.incRequestParamTotal();
		}
		return requestParameters;
	}

	/**
	 * Needs mappings to be fully built. Entities are grouped first, then sorted by class name,
	 * then published, and warnings are collected last.
	 */
	@Override
	public void prepareData() {
		super.prepareData();
		List<VarLocationInfo> volatileWarnings = new ArrayList<>();
		for (Entity entity : EntityMapper.getIds()) {
			if (!Entity.NO_ENTITY.equals(entity)) {
				EntityInfo info = new EntityInfo(entity.id);
				// A mapping counts as using the entity only if at least one non-returned variable
				// refers to it. Mappings that only return the entity are handled below as
				// obtained.
				StreamSupport.stream(mappings).filter((m) -> m.getFilteredEntities(entity)
						.filter(e -> !e.isReturnedData())
						.findAny()
						.isPresent())
						.forEach((m) -> wrapUsed(info, m, entity));
				// A mapping obtains the entity when its return type is that entity, or when some
				// field found by findSubEntity in the returned class refers to it.
				StreamSupport.stream(mappings).filter((m) -> m.getReturnType() != null)
						.filter((m) -> m.getReturnType().getEntity().equals(entity)
								|| !findSubEntity(m.getReturnType().getTypeClass(), entity).isEmpty())
						.forEach((m) -> wrapObtained(info, m, entity));
				sortMappings(info.getObtained());
				sortMappings(info.getUsed());
				entities.add(info);
			}
		}
		// Return types with no entity that are not secure-ID containers, on mappings that are not
		// marked unprotected. A warning is added only if some field of the class carries a real
		// entity and Warning allows warnings for that class.
		withNonValidReturnType()
				.filter((m) -> !m.isUnprotected())
				.forEach((m) -> {
					List<String> values = findSubEntity(m.getReturnType().getTypeClass(), (v) -> v.getEntityValidationInfo() != null
							&& !v.getEntityValidationInfo().getEntity().equals(Entity.NO_ENTITY));
					if (!values.isEmpty() && Warning.allowsWarnings(m.getReturnType().getTypeClass()))
						volatileWarnings.add(new VarLocationInfo(m.getReturnType().getName(), m.getReturnType().getTypeClass(),
								m.getMethodInfo(), Warning.entityWarning("Response body ", m.getReturnType().getTypeClass())));
				});
		Collections.sort(entities, (e1, e2) -> e1.getClassName().compareTo(e2.getClassName()));
		put("entities", entities);
		sortMappings(mappings);
		// Adds the per-variable warnings of every protected mapping after the response-body
		// warnings.
		volatileWarnings.addAll(StreamSupport.stream(mappings).filter((m) -> !m.isUnprotected()).flatMap(m -> m.getAllProperties()).collect(Collectors.toList()));
		put("warnings", volatileWarnings);
	}

	private Stream<MappingInfo> withNonValidReturnType() {
		return StreamSupport.stream(mappings)
				.filter(
				(m) -> m.getReturnType() != null
				&& m.getReturnType().getEntity().equals(Entity.NO_ENTITY)
				&& !EntityMapper.isSecureIdContainer(m.getReturnType().getTypeClass()));
	}

	/**
	 * Records a sub-mapping whose method info names the matching variables joined by ", ", for
	 * example "id, ownerId".
	 */
	private void wrapUsed(EntityInfo einfo, MappingInfo m, Entity entity) {
		einfo.getUsed()
				.add(m.subMapping(
						m.getFilteredEntities(entity)
								.map(i -> i.getName())
								.collect(Collectors
										.joining(", "))));
	}

	/**
	 * Uses "returnBody" when the whole return type is the entity. Otherwise it uses the matching
	 * field names, joined with no separator.
	 */
	private void wrapObtained(EntityInfo einfo, MappingInfo m, Entity entity) {
		String name = "returnBody";
		if (!m.getReturnType().getEntity().equals(entity))
			name = StreamSupport.stream(findSubEntity(m.getReturnType().getTypeClass(), entity)).collect(Collectors.joining());
		einfo.getObtained().add(m.subMapping(name));
	}

	private List<String> findSubEntity(Class<?> returned, Entity entity) {
		return findSubEntity(returned, (v) -> (v.getEntityValidationInfo() != null && v.getEntityValidationInfo().getEntity().equals(entity)));
	}

	/**
	 * Looks at the sub-entities that HandlerSummary finds in the class and returns the names of
	 * the ones that pass the predicate.
	 */
	private List<String> findSubEntity(Class<?> returned, Predicate<InternalActionInputParameter> predicate) {
		return StreamSupport.stream(HandlerSummary.findSubEntities(returned)).filter(predicate).map(v -> v.getName()).collect(Collectors.toList());
	}

	/**
	 * Sorts in place by path pattern, then by HTTP method name, so "/a" GET comes before "/a"
	 * POST.
	 */
	private void sortMappings(List<MappingInfo> mappings) {
		Collections.sort(mappings, (o1, o2) -> {
			int mapping = o1.mapping.compareTo(o2.mapping);
			if (mapping == 0)
				return o1.method.compareTo(o2.method);
			return mapping;
		}
				);
	}

	/**
	 * Totals count every variable seen. The editable sets are TreeSets, so entries that compare
	 * equal count only once in the percentages.
	 */
	public static class DashboardSummary {

		private int pathVariableTotal;
		private int requestParamTotal;
		private int requestBodyTotal;
		private int returnedTotal;
		private final Set<EditableVarInfo> pathVariableEditables = new TreeSet<EditableVarInfo>();
		private final Set<EditableVarInfo> requestParamEditables = new TreeSet<EditableVarInfo>();
		private final Set<EditableVarInfo> requestBodyEditables = new TreeSet<EditableVarInfo>();
		private final Set<EditableVarInfo> returnedNonEntities = new TreeSet<EditableVarInfo>();

		/**
		 * Integer percentage of editables out of the total. A zero total gives 0 instead of
		 * dividing by zero.
		 */
		private int getPercent(Collection<EditableVarInfo> list, int total) {
			return getPercent(list.size(), total);
		}

		private int getPercent(int partial, int total) {
			if (total == 0)
				return 0;
			// Truncates. For example, 3 of 8 gives 300 / 8 = 37.
			return 100 * partial / total;
		}

		/**
		 * Adds up the three editable sets and leaves out returnedNonEntities.
		 */
		public int getEditableNumber() {
			return pathVariableEditables.size() + requestParamEditables.size() + requestBodyEditables.size();
		}

		public int getPathVariablePercent() {
			return getPercent(pathVariableEditables, pathVariableTotal);
		}

		public String getPathVariableStatus() {
			return getStatus(getPathVariablePercent());
		}

		public int getRequestParamPercent() {
			return getPercent(requestParamEditables, requestParamTotal);
		}

		/**
		 * 0 to 25 gives "green", 26 to 50 gives an empty string, and above 50 gives "orange". For
		 * example, 37 percent gives "".
		 */
		private String getStatus(int percent) {
			if (percent <= 25)
				return "green";
			else if (percent <= 50)
				return "";
			else
				return "orange";
		}

		public String getRequestParamStatus() {
			return getStatus(getRequestParamPercent());
		}

		public int getRequestBodyPercent() {
			return getPercent(requestBodyEditables, requestBodyTotal);
		}

		public String getRequestBodyStatus() {
			return getStatus(getRequestBodyPercent());
		}

		public String getReturnedStatus() {
			return getStatus(getReturnedPercent());
		}

		public int getReturnedPercent() {
			return getPercent(returnedNonEntities.size(), returnedTotal);
		}

		public Set<EditableVarInfo> getReturnedNonEntities() {
			return returnedNonEntities;
		}

		public void addEditablePathVariable(EntityVarInfo info, HandlerSummary pattern) {
			pathVariableEditables.add(new EditableVarInfo(pattern, info));
		}

		public void addEditableRequestParam(EntityVarInfo info, HandlerSummary pattern) {
			requestParamEditables.add(new EditableVarInfo(pattern, info));
		}

		public void addEditableRequestBody(EntityVarInfo info, HandlerSummary pattern) {
			requestBodyEditables.add(new EditableVarInfo(pattern, info));
		}

		public int getPathVariableTotal() {
			return pathVariableTotal;
		}

		public int getReturnedTotal() {
			return returnedTotal;
		}

		public void incPathVariableTotal() {
			pathVariableTotal++;
		}

		public int getRequestParamTotal() {
			return requestParamTotal;
		}

		public void incRequestParamTotal() {
			requestParamTotal++;
		}

		public int getRequestBodyTotal() {
			return requestBodyTotal;
		}

		public void incRequestBodyTotal() {
			requestBodyTotal++;
		}

		public void incReturnedTotal() {
			returnedTotal++;
		}

		/**
		 * Despite the inc prefix, this adds to a set, so a duplicate entry does not raise the
		 * count.
		 */
		public void incReturnedNotEntity(HandlerSummary pattern, EntityVarInfo info) {
			returnedNonEntities.add(new EditableVarInfo(pattern, info));
		}

		public Set<EditableVarInfo> getPathVariableEditables() {
			return pathVariableEditables;
		}

		public Set<EditableVarInfo> getRequestParamEditables() {
			return requestParamEditables;
		}

		public Set<EditableVarInfo> getRequestBodyEditables() {
			return requestBodyEditables;
		}
	}

	/**
	 * Models one path and HTTP method pair with its variables. Reporting goes to the Reportable
	 * given at construction.
	 */
	public static class MappingInfo implements Reportable {

		String mapping;
		List<EntityVarInfo> entities;
		MethodInfo info;
		String method;
		/**
		 * These lists start as immutable empty lists until their setters are called, so
		 * getAllEntities can read them without null checks.
		 */
		List<EntityVarInfo> parameters = Collections.emptyList();
		List<EntityVarInfo> bodyDetailEntities = Collections.emptyList();
		List<EntityVarInfo> returnedParams = Collections.emptyList();
		EntityVarInfo returned;
		RequestBodyInfo body;
		boolean unprotected;
		boolean used;
		private final Reportable reportable;
		/**
		 * Preset body text. It stays in place unless fillBodyInfo calls setBodyText, which happens
		 * only for handlers with body info.
		 */
		String bodyText = "{\r\n" + "  \"id\": 0,\r\n" + "  \"category\": {\r\n" + "    \"id\": 0,\r\n" + "    \"name\": \"string\"\r\n" + "  },\r\n"
				+ "  \"name\": \"doggie\",\r\n" + "  \"photoUrls\": [\r\n" + "    \"string\"\r\n" + "  ],\r\n" + "  \"tags\": [\r\n"
				+ "    {\r\n" + "      \"id\": 0,\r\n" + "      \"name\": \"string\"\r\n" + "    }\r\n" + "  ],\r\n" + "  \"status\": \"available\"\r\n" + "}";

		/**
		 * Convenience constructor with a generic method info and no body or reportable, so
		 * isReported and setReported need a reportable from the other constructor.
		 */
		public MappingInfo(String mapping, String method, List<EntityVarInfo> entities) {
			this(mapping, entities, method, new MethodInfo("method", "methodDesc"), null, false, null);
		}

		public MappingInfo(String mapping, List<EntityVarInfo> entities, String method, MethodInfo info, RequestBodyInfo body,
				boolean unprotected, Reportable reportable) {
			this.mapping = mapping;
			this.entities = entities;
			this.method = method;
			this.info = info;
			this.body = body;
			this.unprotected = unprotected;
			this.reportable = reportable;
		}

		/**
		 * Copy with the same path, method and protection flag, whose method info is narrowed by
		 * the given text. It has no variables, no body and no reportable.
		 */
		public MappingInfo subMapping(String info) {
			return new MappingInfo(getMapping(), Collections.emptyList(), getMethod(), getMethodInfo().subMethod(info), null, isUnprotected(), null);
		}

		public boolean isUnprotected() {
			return unprotected;
		}

		public void setUnprotected(boolean unprotected) {
			this.unprotected = unprotected;
		}

		public void setUsed(boolean used) {
			this.used = used;
		}

		public boolean isUsed() {
			return used;
		}

		public String getMapping() {
			return mapping;
		}

		public void setMapping(String mapping) {
			this.mapping = mapping;
		}

		public String getMethod() {
			return method;
		}

		public void setMethod(String method) {
			this.method = method;
		}

		public List<EntityVarInfo> getEntities() {
			return entities;
		}

		public List<EntityVarInfo> getBodyDetailEntities() {
			return bodyDetailEntities;
		}

		public void setBodyDetailEntities(List<EntityVarInfo> bodyDetailEntities) {
			this.bodyDetailEntities = bodyDetailEntities;
		}

		public MethodInfo getMethodInfo() {
			return info;
		}

		public List<EntityVarInfo> getParameters() {
			return parameters;
		}

		public void setParameters(List<EntityVarInfo> parameters) {
			this.parameters = parameters;
		}

		public RequestBodyInfo getBody() {
			return body;
		}

		public String getBodyText() {
			return bodyText;
		}

		public void setBodyText(String text) {
			this.bodyText = text;
		}

		public void setReturnType(EntityVarInfo info, List<EntityVarInfo> returnedParams) {
			this.returned = info;
			this.returnedParams = returnedParams;
		}

		public EntityVarInfo getReturnType() {
			return returned;
		}

		/**
		 * Collects variables in this order: body fields, path variables, request parameters, the
		 * body itself, then the return value followed by its returned parameters. Returned
		 * parameters are included only when a return value is set.
		 */
		public Stream<EntityVarInfo> getAllEntities() {
			List<EntityVarInfo> info = new ArrayList<EntityVarInfo>();
			info.addAll(bodyDetailEntities);
			info.addAll(entities);
			info.addAll(parameters);
			if (body != null)
				info.add(body);
			if (returned != null) {
				info.add(returned);
				info.addAll(returnedParams);
			}
			return StreamSupport.stream(info);
		}

		/**
		 * Keeps the variables whose entity equals the given one, including the returned value when
		 * it matches.
		 */
		public Stream<EntityVarInfo> getFilteredEntities(Entity entity) {
			return getAllEntities().filter(p -> (p.getEntity().equals(entity)));
		}

		/**
		 * Turns every variable that has a warning into a location record tied to this mapping's
		 * method info.
		 */
		public Stream<VarLocationInfo> getAllProperties() {
			return getAllEntities().filter(p -> p.getWarning() != null)
					.map((p) -> new VarLocationInfo(p.getName(), p.getTypeClass(), getMethodInfo(), p.getWarning()));
		}

		@Override
		public boolean isReported() {
			return reportable.isReported();
		}

		@Override
		public void setReported(boolean reported) {
			reportable.setReported(reported);
		}

	}

	/**
	 * Groups, for one entity id, the mappings that obtain it and the mappings that use it.
	 * prepareData fills and sorts both lists.
	 */
	public static class EntityInfo {

		IdFor id;
		List<MappingInfo> obtained = new ArrayList<MappingInfo>();
		List<MappingInfo> used = new ArrayList<MappingInfo>();
		EntityMapper.EntityInfo entityInfo;

		/**
		 * Entity mapping details are looked up only when the id resolves to a class. Otherwise
		 * entityInfo stays null and the getters fall back to defaults.
		 */
		public EntityInfo(IdFor id) {
			this.id = id;
			Class<?> type = id.getTypeAsClass();
			if (type != null) {
				entityInfo = EntityMapper.getEntityInfo(type);
			}
		}

		public String getClassName() {
			return id.toString();
		}

		/**
		 * Entities that are only containers report IdFor.NO_ID_STRING instead of their id.
		 */
		public String getId() {
			if (entityInfo != null && entityInfo.isOnlyContainer())
				return IdFor.NO_ID_STRING;
			return id.getEntityId().id;
		}

		public String getMappedClasses() {
			return id.getRelatedEntities();
		}

		/**
		 * Escapes angle brackets for HTML and wraps the result in escaped brackets. For example,
		 * List<Pet> becomes &lt;List&lt;Pet&gt;&gt;. Returns an empty string without entity info.
		 */
		public String getType() {
			if (entityInfo != null)
				return "&lt;" + entityInfo.toString().replace("<", "&lt;").replace(">", "&gt;") + "&gt;";
			return "";
		}

		public String getTypeClassName() {
			Class<?> type = id.getTypeAsClass();
			if (type != null)
				return type.getName();
			return "";
		}

		public List<MappingInfo> getObtained() {
			return obtained;
		}

		public List<MappingInfo> getUsed() {
			return used;
		}

	}

}
