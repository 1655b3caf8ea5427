/*
 * Serves the developer tool's configuration pages: doAccept matches the sub-path and hands it to a
 * builder that either renders a template through simpleDump or serializes a map to JSON with
 * Jackson. The main page comes from getMainConfigMap, which collects several kinds of data from
 * services looked up in ServiceRegistryFactory: rule and input switches, license figures,
 * sensitive-data associations, availability flags, lock state and health. The advanced, coverage,
 * API and instrumentation builders each take an optional JSON string, and a non-null one is
 * returned unchanged instead of querying services. Where a looked-up service is absent, the
 * builders shown return null or a fixed default instead of failing.
 */
package org.velriren.ee.devtool.endpoint;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import java8.util.stream.StreamSupport;

import org.velriren.ee.commons.ClassUtils;
import org.velriren.ee.commons.HtmlUtils;
import org.velriren.ee.commons.IDEUtils;
import org.velriren.ee.commons.agent.services.ApplicationDiscoverer;
import org.velriren.ee.commons.agent.services.CodeCoverageService;
import org.velriren.ee.commons.agent.services.DevTool;
import org.velriren.ee.commons.agent.services.DevTool.Configuration;
import org.velriren.ee.commons.agent.services.InstrumentationTrackerService;
import org.velriren.ee.commons.agent.services.RuntimeHealthService;
import org.velriren.ee.commons.agent.services.SensitiveDataService;
import org.velriren.ee.commons.agent.services.coverage.CodeCoverageDetail;
import org.velriren.ee.commons.agent.services.coverage.CodeCoverageSummary;
import org.velriren.ee.commons.agent.services.coverage.CoverageType;
import org.velriren.ee.commons.agent.services.instr.InstrumentationSpotDefinition;
import org.velriren.ee.commons.agent.services.instr.PlatformInstrumentationSpotDetailDecorator;
import org.velriren.ee.commons.agent.services.instr.SinkAspectInfo;
import org.velriren.ee.commons.agent.services.sensitive.Classifier;
import org.velriren.ee.commons.agent.services.sensitive.SensitivityInfoDTO;
import org.velriren.ee.commons.analyzers.Analyzer;
import org.velriren.ee.commons.analyzers.AnalyzerStatus;
import org.velriren.ee.commons.analyzers.DetectionPolicy;
import org.velriren.ee.commons.analyzers.InputStatus;
import org.velriren.ee.commons.analyzers.Inputs;
import org.velriren.ee.commons.analyzers.ProtectionPolicy;
import org.velriren.ee.commons.analyzers.ProtectionType;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.Applications;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.Rule;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.app.services.AnalyzersConfigFacade;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.config.main.MainConfig;
import org.velriren.ee.commons.discovery.api.model.EntityVarInfo;
import org.velriren.ee.commons.discovery.dashboard.model.DashboardInfo;
import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.devtool.util.VulnerabilitiesDataUtils;
import org.velriren.ee.devtool.util.VulnerabilitiesReportUtils;
import org.velriren.ee.license.LicensedFeatures;
import org.velriren.ee.license.ProductLicense.LicenseStatus;
import org.velriren.ee.resources.util.VulnerabilityFile;

/**
 * Declares no instance fields, only static constants, so every request rebuilds its data from the
 * registered services and static configuration.
 */
public class ConfigEndpoint extends DevtoolEndpoint {

	/**
	 * Keys written into each rule entry by processNormalRules and processLibraryRules; later puts
	 * under the same key overwrite earlier ones within one entry.
	 */
	private static final String PTYPE = "ptype";

	private static final String SUMMARY = "summary";

	private static final String POLICY = "policy";

	private static final String DISABLED = "disabled";

	private static final String STATUS = "status";

	/**
	 * Key of the flag in each advanced property telling whether the property can be edited.
	 */
	private static final String FIXED = "fixed";

	/**
	 * ADVANCED, COVERAGE and INSTRUMENTATION serve both as sub-paths matched in doAccept and as
	 * keys read from the jsonMap in getMainConfigMap.
	 */
	private static final String ADVANCED = "advanced";

	private static final String COVERAGE = "coverage";

	private static final String INSTRUMENTATION = "instrumentation";

	/**
	 * Five non-breaking-space entities that replace each tab in analyzer status text, so
	 * indentation still shows once the text is rendered as HTML.
	 */
	private static final String HTML_TAB = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";

	public static final String CONFIG_PATH = "configuration/";

	/**
	 * Epoch sentinel returned by getLastConfigurationDate when no AnalyzersConfigFacade is
	 * registered; a facade that itself reports the epoch is treated the same way, because callers
	 * compare with equals.
	 */
	private static final Date NO_DATE = new Date(0L);

	/** Url for get data for Instrumentation tab in JSON format (for tests) */
	public static final String INSTRUMENTATION_JSON_TEST = "instrumentation";

	/** Url for get data for Coverage tab in JSON format (for tests) */
	public static final String COVERAGE_JSON_TEST = "coverage";

	/** Url for get data for Advanced tab in JSON format (for tests) */
	public static final String ADVANCED_JSON_TEST = "advanced";

	/** Url for get data for API tab in JSON format (for tests) */
	public static final String API_JSON_TEST = "api";

	/**
	 * Default constructor.
	 */
	public ConfigEndpoint() {
		// Hands the path prefix to DevtoolEndpoint, which owns the routing that later calls
		// doAccept.
		super(CONFIG_PATH);
	}

	/**
	 * Paths are checked in a fixed order: vulnerability type names, then license refresh, then the
	 * JSON tabs, then the report paths. Anything unmatched, including an empty path, renders the
	 * main HTML page. The path must be non-null because equals is called on it.
	 */
	@Override
	public String doAccept(final String path, final DevTool.Configuration configuration) {

		// Checked before every other path, so a path equal to a valid vulnerability type's name
		// always returns that type's analyzer status JSON from getConfigData.
		for (final VulnerabilityType type : VulnerabilityType.valid()) {
			if (path.equals(type.toString())) { // Rules
				return getConfigData(type);
			}
		}

		// The order matters: checkLicense refreshes MainConfig's license first, and the
		// configuration then receives that fresh license, so getLicenseVariables reads the updated
		// statuses and dates.
		if (path.equals("updateLicense")) {
			// get fresh license data
			MainConfig.checkLicense();
			// update license
			configuration.updateProductLicense(MainConfig.getProductLicense());

			final Map<String, String> licenseData = getLicenseVariables(configuration);
			// A serialization failure is logged, and the caller gets an empty string instead of
			// null.
			try {
				return new ObjectMapper().writeValueAsString(licenseData);
			} catch (JsonProcessingException e) {
				logger.error("Error processing license data", e);
				return "";
			}
		}

		// Passing null forces a live build from the tracker service; the boolean chooses between
		// all instrumentation spots and only those of the current application and its
		// dependencies.
		if (path.equals(INSTRUMENTATION)) {
			return getInstrumentation(null, false);
		}
		if (path.equals("appInstrumentation")) {
			return getInstrumentation(null, true);
		}
		if (path.equals(COVERAGE)) {
			return getCoverage(null);
		}
		if (path.equals("api_dashboard")) {
			return getAPI(null);
		}
		if (path.equals(ADVANCED)) {
			return getAdvanced(null);
		}

		// These three paths share one summary builder and differ only in the client that asked.
		// The advanced-config license feature is forwarded as a flag.
		if (path.equals("vulnerabilities") || path.equals("attacks") || path.equals("dependencies")) {
			return VulnerabilitiesDataUtils.getSummaryVulnerabilitiesJson(configuration, IDEUtils.isPlugin(),
					null, MainConfig.getProductLicense().hasFeature(LicensedFeatures.ADVANCED_AGENT_CONFIG));
		}

		if (path.equals("htmlVulnreport")) {
			return getHtmlVulnReport(configuration);
		}

		// main
		return getConfigHtml(configuration);
	}

	/**
	 * Combines the inline scripts and CSS with the HTML-report vulnerability map and renders them
	 * through the "vulnreport" template, so the report needs no external assets.
	 */
	public String getHtmlVulnReport(final DevTool.Configuration configuration) {
		final Map<String, Object> root = new HashMap<String, Object>();
		root.put("inlineScriptsAndCss", VulnerabilitiesReportUtils.getInlineScriptsAndCssForReport());
		root.put(SUMMARY, VulnerabilitiesDataUtils.getVulnerabilitiesMapForHtmlReport(configuration));
		return simpleDump("vulnreport", root);
	}

	/**
	 * Gets info about current health status
	 */
	public Map<String, Object> getHealthConfig() {
		// Returns null when no RuntimeHealthService is registered; getMainConfigMap stores that
		// null under the "health" key.
		final RuntimeHealthService rhs = ServiceRegistryFactory.get().getService(RuntimeHealthService.class);
		if (rhs != null) {
			final Map<String, Object> health = new HashMap<String, Object>();

			health.put("health", rhs.getStatus());
			health.put("platform", VulnerabilityType.Platform.getPlatform());
			health.put("applications", Applications.getApplications());

			return health;
		}
		return null;
	}

	/**
	 * With a null jsonMap, getMainConfigMap leaves out the advanced, coverage, API and
	 * instrumentation entries entirely and keeps only the availability flags.
	 */
	public String getConfigHtml(final DevTool.Configuration configuration) {
		return getConfigHtml(configuration, null);
	}

	/**
	 * jsonMap supplies ready-made JSON per tab under the keys "advanced", "coverage", "api" and
	 * "instrumentation". A non-null map that lacks one of these keys yields null for it, which
	 * makes that tab be built live.
	 */
	public String getConfigHtml(final DevTool.Configuration configuration, final Map<String, String> jsonMap) {
		final Map<String, Object> root = new HashMap<String, Object>();
		root.put(SUMMARY, VulnerabilitiesDataUtils.getVulnerabilitiesMap(configuration, jsonMap, IDEUtils.isPlugin()));
		root.put("configuration", getMainConfigMap(configuration, jsonMap));
		return simpleDump("main", root);
	}

	/**
	 * Builds the model for the main template. The availability flags, lock state, last date and
	 * health are always computed, while the four tab payloads are filled only when jsonMap is
	 * non-null.
	 */
	public Map<String, Object> getMainConfigMap(final DevTool.Configuration configuration,
			final Map<String, String> jsonMap) {
		final Map<String, Object> root = new HashMap<String, Object>();
		// basic
		root.put("basic", getBasics(configuration));
		// sensitive data
		root.put("sensitiveData", getSensitiveData());
		// advanced
		if (jsonMap != null) {
			root.put(ADVANCED, getAdvanced(jsonMap.get(ADVANCED)));
		}
		// The flag is computed even when the coverage payload is omitted, so the page can decide
		// whether to show the tab without the data.
		root.put("isCoverageAvailable", isCoverageAvailable());
		// coverage
		if (jsonMap != null) {
			root.put(COVERAGE, getCoverage(jsonMap.get(COVERAGE)));
		}
		// api
		if (jsonMap != null) {
			root.put("api", getAPI(jsonMap.get(API_JSON_TEST)));
		}
		root.put("isInstrumentationAvailable", isInstrumentationAvailable(configuration));
		// instrumentation
		if (jsonMap != null) {
			root.put(INSTRUMENTATION, getInstrumentation(jsonMap.get(INSTRUMENTATION), false));
		}
		// This and getLockStatus each query the facade for the last configuration date on their
		// own.
		root.put("lastConfigDate", getLastConfigurationDateString());
		root.put("lock", getLockStatus());

		root.put("idePlugin", IDEUtils.isPlugin());

		// health
		root.put("health", getHealthConfig());

		return root;
	}

	/**
	 * True only when a CodeCoverageService is registered and reports at least one active entry.
	 */
	private boolean isCoverageAvailable() {
		final CodeCoverageService service = getCodeCoverageService();
		return (service != null && !service.getActive().isEmpty());
	}

	/**
	 * The null check runs first and short-circuits, so getDetails is never called on a missing
	 * service. The tab also needs the INSTRUMENTATION_DETAILS license feature.
	 */
	private boolean isInstrumentationAvailable(final Configuration configuration) {
		final InstrumentationTrackerService service = ServiceRegistryFactory
				.get(InstrumentationTrackerService.class);
		return (service != null && !service.getDetails().isEmpty() && configuration.productLicense.hasFeature(
				LicensedFeatures.INSTRUMENTATION_DETAILS));
	}

	private Map<String, Object> getSensitiveData() {
		// The whole sensitive-data block is null when no analyzer exists for
		// SENSITIVE_DATA_VIOLATION, so none of the keys below are present in that case.
		final Analyzer sd = getAnalyzer(VulnerabilityType.SENSITIVE_DATA_VIOLATION);
		if (sd != null) {
			final Map<String, Object> sensitiveData = new HashMap<String, Object>();

			// Basic
			sensitiveData.put("sensitiveAssociations", getSensitiveDataAssociations());
			final boolean sensitiveEnabled = sd.getStatus().isEnabled();
			sensitiveData.put("sensitiveEnabled", sensitiveEnabled);
			// The "checked" strings are meant for direct use as HTML checkbox attributes, with an
			// empty string leaving the box unchecked; the booleans sit alongside for script use.
			sensitiveData.put("sensitiveEnabledChecked", (sensitiveEnabled ? "checked" : ""));
			sensitiveData.put("sensitiveRecording", ConfigProperty.SENSITIVE_DATA_RECORDING.isEnabled());
			sensitiveData.put("sensitiveRecordingChecked", (ConfigProperty.SENSITIVE_DATA_RECORDING.isEnabled() ?
					"checked" : ""));

			sensitiveData.put("detailedSensitiveAssociations", getDetailedSensitiveDataAssociations());
			// True only when SENSITIVE_DATA_VIOLATION is among the currently valid vulnerability
			// types.
			sensitiveData.put("sensitive", VulnerabilityType.valid().contains(
					VulnerabilityType.SENSITIVE_DATA_VIOLATION));

			return sensitiveData;
		}
		return null;
	}

	private Map<String, Object> getBasics(final DevTool.Configuration configuration) {
		final Map<String, Object> basics = new HashMap<String, Object>();

		// Fixed path fragments the page uses to build toggle requests against the control
		// endpoint.
		basics.put("ControlEndpoint_CONTROL_PATH", "control/");
		basics.put("ControlEndpoint_INPUTS_ENABLE", "inputs/status/");
		basics.put("ControlEndpoint_ANALYZERS_ENABLE", "analyzers/status/");
		basics.put("rules", getAnalyzersConfig(configuration));
		basics.put("inputs", getInputsConfig());

		basics.put("license", getLicenseVariables(configuration));

		return basics;
	}

	/**
	 * A non-null json is returned as is. Otherwise every ConfigProperty is listed in alphabetical
	 * order of name() and serialized under "list", and a serialization failure prints the stack
	 * trace and returns null.
	 */
	private String getAdvanced(final String json) {
		if (json != null) {
			return json;
		}

		final Map<String, Object> advanced = new HashMap<String, Object>();

		final List<ConfigProperty> cps = ConfigProperty.ordered();

		// Sorts the list returned by ordered() in place, so the order it arrived in is replaced by
		// alphabetical order of name().
		Collections.sort(cps, (o1, o2) -> String.valueOf(o1.name()).compareTo(String.valueOf(o2.name())));
		final List<Map<String, Object>> configProperties = new ArrayList<Map<String, Object>>();
		for (final ConfigProperty cp : cps) {
			configProperties.add(getAdvancedProperty(cp));
		}

		advanced.put("list", configProperties);

		final ObjectMapper mapper = new ObjectMapper();
		try {
			return mapper.writeValueAsString(advanced);
		} catch (final JsonProcessingException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds one property entry. A property that offers a list of values is shown as a select and
	 * is never marked fixed, even when isFixed is true.
	 */
	private Map<String, Object> getAdvancedProperty(final ConfigProperty cp) {
		final Map<String, Object> advancedProperty = new HashMap<String, Object>();

		advancedProperty.put("name", cp.name());
		advancedProperty.put("propertyName", cp.getPropertyName());
		advancedProperty.put("impact", cp.getImpact());
		advancedProperty.put("desc", cp.getDesc());
		advancedProperty.put("values", getAdvancePropertyValues(cp.getValues(), cp.getValue()));
		advancedProperty.put("value", cp.getValue());
		// Fixed is true only when isFixed holds and the property has no value list; for example, a
		// fixed property with values {"a","b"} gets fixed=false and type "select".
		advancedProperty.put(FIXED, (cp.isFixed() && (cp.getValues() == null || cp.getValues().length == 0 ?
				true : false)));
		advancedProperty.put("type", (cp.getValues() != null && cp.getValues().length != 0 ? "select" : "input"));

		return advancedProperty;
	}

	/**
	 * Marks each option selected when its toString equals the current value, so a null
	 * selectedValue selects nothing. A null or empty array yields an immutable empty list.
	 */
	private List<Map<String, Object>> getAdvancePropertyValues(final Object[] values, final String selectedValue) {
		if (values != null && values.length > 0) {
			final List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < values.length; i++) {
				final Map<String, Object> advancedProperty = new HashMap<String, Object>();
				final String value = values[i].toString();
				advancedProperty.put("value", value);
				advancedProperty.put("selected", value.equals(selectedValue));
				list.add(advancedProperty);
			}
			return list;
		}

		return Collections.<Map<String, Object>> emptyList();
	}

	/**
	 * A non-null json is returned unchanged. Without an ApplicationDiscoverer the result is null,
	 * and a serialization failure also gives null.
	 */
	private String getAPI(final String json) {
		if (json != null) {
			return json;
		}

		final ApplicationDiscoverer discoverer = ServiceRegistryFactory.get(ApplicationDiscoverer.class);

		if (discoverer != null) {

			final DashboardInfo info = discoverer.findAll(ContextHolder.getApplication());
			// prepareData runs before getApiList reads the "mappings" entry from the info object.
			info.prepareData();

			final ObjectMapper mapper = new ObjectMapper();
			try {
				return mapper.writeValueAsString(getApiList(info));
			} catch (final JsonProcessingException e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	/**
	 * The result always has a "mappings" key, holding an empty list when the info reports no
	 * mapping data.
	 */
	private Map<String, Object> getApiList(final DashboardInfo info) {
		final Map<String, Object> root = new HashMap<String, Object>();

		final List<Map<String, Object>> mappings = new ArrayList<Map<String, Object>>();
		if (info.hasMappingInfo()) {
			// The "mappings" entry is cast unchecked to a list of MappingInfo, so a value of
			// another type would fail here with a ClassCastException.
			for (final DashboardInfo.MappingInfo mappingInfo : (List<DashboardInfo.MappingInfo>) info.get("mappings")) {
				final Map<String, Object> mapping = new HashMap<String, Object>();
				mapping.put("method", mappingInfo.getMethod());
				mapping.put("mapping", mappingInfo.getMapping());
				mapping.put("controllerMethodDesc", mappingInfo.getMethodInfo().getControllerMethodDesc());
				mapping.put("controllerClass", mappingInfo.getMethodInfo().getControllerClass());

				mapping.put("entities", getApiEntities(mappingInfo.getEntities()));
				mapping.put("parameters", getApiEntities(mappingInfo.getParameters()));
				mapping.put("bodyDetailEntities", getApiEntities(mappingInfo.getBodyDetailEntities()));
				mapping.put("body", getApiEntityVarInfo(mappingInfo.getBody()));

				mapping.put("bodyText", mappingInfo.getBodyText());

				mapping.put("returnType", getApiEntityVarInfo(mappingInfo.getReturnType()));

				mappings.add(mapping);
			}
		}
		root.put("mappings", mappings);

		return root;
	}

	/**
	 * A null input gives null instead of an empty list, so the JSON shows null for mappings
	 * without entities or parameters.
	 */
	private Object getApiEntities(final List<EntityVarInfo> listEntityVarInfo) {
		if (listEntityVarInfo != null) {
			final List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (final EntityVarInfo entityVarInfo : listEntityVarInfo) {
				list.add(getApiEntityVarInfo(entityVarInfo));
			}
			return list;
		}

		return null;
	}

	/**
	 * Flattens one EntityVarInfo into name, type and required; a null input gives null, as for an
	 * absent body or return type.
	 */
	private Map<String, Object> getApiEntityVarInfo(final EntityVarInfo entityVarInfo) {
		if (entityVarInfo != null) {
			final Map<String, Object> apiEntityVarInfo = new HashMap<String, Object>();
			apiEntityVarInfo.put("name", entityVarInfo.getName());
			apiEntityVarInfo.put("type", entityVarInfo.getType());
			apiEntityVarInfo.put("required", entityVarInfo.isRequired());

			return apiEntityVarInfo;
		}
		return null;
	}

	/**
	 * A non-null json is returned unchanged. Otherwise the tracker's spot definitions are sorted
	 * by class name, counted, converted to maps and serialized; with no tracker the result is
	 * null.
	 */
	private String getInstrumentation(final String json, final boolean onlyAppSpots) {
		if (json != null) {
			return json;
		}

		final InstrumentationTrackerService tracker = ServiceRegistryFactory.get(InstrumentationTrackerService.class);

		if (tracker != null) {
			final List<InstrumentationSpotDefinition> details = (onlyAppSpots ? tracker
					.getAppDetails(
					ContextHolder.getApplication(),
					InstrumentationTrackerService.AppSpotFilter.APP_AND_DEPENDENCIES) : tracker
					.getDetails());

			// Sorts the list returned by the tracker in place, by class name.
			Collections.sort(details, (o1, o2) -> o1.getClassName().compareTo(o2.getClassName()));

			final Map<String, Object> mdetails = new HashMap<String, Object>();

			mdetails.put("total", details.size());

			// Counts spots whose usage count is nonzero; for example, with 5 spots of which two
			// have 0 usages, total is 5 and used is 3.
			mdetails.put("used", StreamSupport.stream(details).filter(s -> s
					.getUsageDetail().getUsages() != 0).count());

			final List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (final InstrumentationSpotDefinition isd : details) {
				// Wraps each spot in a decorator bound to the current platform, and every field
				// below is read from that decorator.
				final PlatformInstrumentationSpotDetailDecorator detail = new PlatformInstrumentationSpotDetailDecorator(
						isd, VulnerabilityType.Platform.getPlatform());

				final Map<String, Object> mapDetail = new HashMap<String, Object>();
				mapDetail.put("spotType", detail.getAspectInfo().getType());
				// Caller details are shortened with ClassUtils.shortenName using a limit of 100.
				mapDetail.put("callerClassMethodDetail", ClassUtils.shortenName(
						detail.getCallerClassMethodDetail(), 100));
				mapDetail.put("aspectDetail", detail.getAspectDetail());
				mapDetail.put("usages", detail.getUsageDetail().getUsages());
				mapDetail.put(STATUS, detail.getUsageDetail().getStatus());
				mapDetail.put("className", detail.getClassName());
				// The application name is filled only in app-only mode; in the all-spots view it
				// is an empty string.
				mapDetail.put("application", (onlyAppSpots ? ContextHolder.getApplication().getName() : ""));

				// Only sink aspects carry a vulnerability type, and only the first element of
				// their type array is shown.
				if (detail.getAspectInfo() instanceof SinkAspectInfo) {
					mapDetail.put("vulnerabilityType", ((SinkAspectInfo) detail.getAspectInfo())
							.getVulnerabilityTypes()[0]);
				}

				list.add(mapDetail);
			}

			mdetails.put("list", list);

			final ObjectMapper mapper = new ObjectMapper();
			try {
				return mapper.writeValueAsString(mdetails);
			} catch (final JsonProcessingException e) {
				e.printStackTrace();
				return null;
			}
		}

		return null;
	}

	/**
	 * A non-null json is returned unchanged. Otherwise the summary is fetched once for the current
	 * application and paired with route details sorted by main detail and sink details sorted by
	 * type; with no coverage service the result is null.
	 */
	private String getCoverage(final String json) {
		if (json != null) {
			return json;
		}

		if (getCodeCoverageService() != null) {

			final Map<String, Object> coverageDetail = new HashMap<String, Object>();

			// getSummary is safe to call here only because the service was found non-null just
			// above.
			final CodeCoverageSummary summary = getSummary();

			final Map<String, Object> routes = new HashMap<String, Object>();
			routes.put(SUMMARY, summary.getTypeSummary(CoverageType.ROUTES));
			final List<CodeCoverageDetail> routesList = getCodeCoverageService()
					.getDetails(ContextHolder.getApplication(), CoverageType.ROUTES);

			Collections.sort(routesList, (o1, o2) -> o1.getMainDetail().compareTo(o2.getMainDetail()));
			routes.put("list", routesList);

			coverageDetail.put("routes", routes);

			final Map<String, Object> sinks = new HashMap<String, Object>();
			sinks.put(SUMMARY, summary.getTypeSummary(CoverageType.SINKS));
			final List<CodeCoverageDetail> sinksList = getCodeCoverageService()
					.getDetails(ContextHolder.getApplication(), CoverageType.SINKS);

			Collections.sort(sinksList, (o1, o2) -> o1.getType().compareTo(o2.getType()));
			routes.put("list", routesList);
			sinks.put("list", sinksList);
			coverageDetail.put("sinks", sinks);

			final ObjectMapper mapper = new ObjectMapper();
			try {
				return mapper.writeValueAsString(coverageDetail);
			} catch (final JsonProcessingException e) {
				logger.warn("Error processing details", e);
				return null;
			}
		}
		return null;
	}

	/**
	 * The same map feeds the basic section of the main page and the updateLicense JSON response,
	 * so both show identical license fields.
	 */
	private Map<String, String> getLicenseVariables(final Configuration configuration) {
		final Map<String, String> licenseData = new HashMap<>();
		final LicenseStatus detectionStatus = configuration.getDetectionStatus();
		final LicenseStatus protectionStatus = configuration.getProtectionStatus();

		// The literal two-quote string stands for visible and "none" for hidden; only the DISABLED
		// status hides a section, while UNLICENSED still shows it.
		licenseData.put("rasp", protectionStatus != LicenseStatus.DISABLED ? "''" : "none");
		licenseData.put("iast", (detectionStatus != LicenseStatus.DISABLED ? "''" : "none"));

		// Uses the online expiration date and falls back to the offline-mode date when the online
		// one is null; both are formatted as "yyyy-MM-dd HH:mm:ss".
		licenseData.put("licenseExpirationDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
				configuration.productLicense.getExpirationDate() != null ? configuration.productLicense
						.getExpirationDate() :
						configuration.productLicense.getExpirationDateOfflineMode()));
		licenseData.put("licenseExpirationDateOffline", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
				configuration.productLicense.getExpirationDateOfflineMode()));
		licenseData.put("licenseHolder", configuration.productLicense.getHolder());
		licenseData.put("licenseProtectionStatus", protectionStatus.toString());
		licenseData.put("licenseDetectionStatus", detectionStatus.toString());

		// An app maximum of -1 is reported as "UNLIMITED"; any other number is written as its
		// decimal string.
		if (configuration.productLicense.getAppMax() == -1) {
			licenseData.put("licenseMaxApps", "UNLIMITED");
		} else {
			licenseData.put("licenseMaxApps", String.valueOf(configuration.productLicense.getAppMax()));
		}

		final Set<String> licensedApps = configuration.productLicense.getLicensedAppNames();

		final StringBuilder builderHtml = new StringBuilder();
		// Joins the licensed app names in the set's iteration order, for example {"a","b"} gives
		// "a, b" with size "2"; an empty set gives an empty string and "0".
		for (final String app : licensedApps) {
			if (builderHtml.length() != 0) {
				builderHtml.append(", ");
			}
			builderHtml.append(app);
		}

		licenseData.put("licenseApps", builderHtml.toString());
		licenseData.put("licenseAppsSize", String.valueOf(licensedApps.size()));

		return licenseData;
	}

	/**
	 * Returns null for the VULNERABILITIES type. For other types, the analyzer's status and its
	 * filtered properties are serialized, and "No info" is written when the analyzer or its status
	 * is null.
	 */
	public String getConfigData(final VulnerabilityType type) {

		if (type != VulnerabilityType.VULNERABILITIES) {

			final Map<String, Object> root = new HashMap<String, Object>();
			root.put("type", type.getDisplayName());

			/*** Analyzer Status ***/

			final Analyzer analyzer = getAnalyzer(type);

			boolean set = false;
			if (analyzer != null) {
				final AnalyzerStatus analyzerStatus = analyzer.getStatus();

				if (analyzerStatus != null) {
					// The status text is HTML-escaped first and only then gets the <br> and tab
					// replacements, so the inserted markup itself is not escaped.
					final String status = HtmlUtils.htmlEscape(analyzerStatus.toString()).replace("\n", "<br>\n")
							.replace("\t", HTML_TAB);
					root.put("analyzerStatus", status);
					final Map<String, String> analyzerProperties = new TreeMap<String, String>();
					final Map<String, String> properties = analyzerStatus.getProperties();

					final List<String> keys = new ArrayList<String>(properties.keySet());
					Collections.sort(keys);

					for (String key : keys) {
						final String value = properties.get(key);
						// For an analyzer whose id name is X, a key "x.inputBlackList.foo" becomes
						// "x.inputExclusions.foo". Any other key containing BlackList or WhiteList
						// is dropped, and remaining keys keep their names with HTML-escaped
						// values.
						final String exclusions = analyzer.getId().name().toLowerCase() + ".inputBlackList";

						if (key.startsWith(exclusions)) {
							// String.replace substitutes every occurrence of the prefix in the
							// key, not only the leading one.
							key = key.replace(exclusions, analyzer.getId().name().toLowerCase() + ".inputExclusions");
						} else if (key.contains("BlackList") || key.contains("WhiteList")) {
							key = null;
						}

						if (key != null) {
							analyzerProperties.put(key, HtmlUtils.htmlEscape(value));
						}

					}

					root.put("analyzerProperties", analyzerProperties);
					set = true;
				}
			}

			if (!set) {
				root.put("analyzerStatus", "No info");
			}

			final ObjectMapper mapper = new ObjectMapper();
			try {
				return mapper.writeValueAsString(root);
			} catch (final JsonProcessingException e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	/**
	 * With no sensitive-data service the result is an empty list rather than null.
	 */
	private List<SensitivityInfoDTO> getSensitiveDataAssociations() {
		final SensitiveDataService sds = sds();

		if (sds != null) {
			return sds.getInfo();
		}

		return Collections.emptyList();
	}

	/**
	 * Returns null unless sensitive-data recording is enabled and the service exists. Otherwise it
	 * groups trackable column ids into tables and links each column to its sensitivity info.
	 */
	private Map<String, Object> getDetailedSensitiveDataAssociations() {
		if (ConfigProperty.SENSITIVE_DATA_RECORDING.isEnabled()) {

			final SensitiveDataService sds = sds();
			if (sds != null) {

				final Map<String, Object> sensitiveDataAssociations = new HashMap<String, Object>();
				sensitiveDataAssociations.put("available", true);

				final List<SensitivityInfoDTO> info = sds.getInfo();

				final Set<String> trackeableColumns = sds.getTrackeableColumns();

				// The classifiers are requested with an empty string argument and passed through
				// unchanged.
				final List<Classifier> classifiers = sds.getClassifications("");
				sensitiveDataAssociations.put("classifiers", classifiers);

				final Map<String, List<Map<String, Object>>> tables = new HashMap<String, List<Map<String, Object>>>();

				String previousTable = "";
				for (final String columnId : trackeableColumns) {
					// Ids are split at the last dot, so "s.t.c" gives table "s.t" and column "c";
					// ids without any dot are skipped.
					final int pos = columnId.lastIndexOf('.');

					if (pos != -1) {
						final String table = columnId.substring(0, pos);
						final String column = columnId.substring(pos + 1);

						// A fresh list is put for a table whenever its name differs from the
						// previous column's table, so grouping follows the iteration order of the
						// trackable-column set.
						if (!table.equals(previousTable)) {
							previousTable = table;
							tables.put(table, new ArrayList<Map<String, Object>>());
						}
						final Map<String, Object> columnMap = new HashMap<String, Object>();

						columnMap.put("id", column);
						// dto is null when no info entry matches the full column id.
						columnMap.put("dto", getForColumn(info, columnId));

						tables.get(table).add(columnMap);
					}

				}

				sensitiveDataAssociations.put("tables", tables);

				return sensitiveDataAssociations;
			}
		}

		return null;
	}

	/**
	 * Linear scan returning the first entry whose tableInfo equals the id ignoring case, or null
	 * when none matches.
	 */
	private SensitivityInfoDTO getForColumn(final List<SensitivityInfoDTO> info, final String id) {
		for (final SensitivityInfoDTO sensitivityInfoDTO : info) {
			if (sensitivityInfoDTO.tableInfo.equalsIgnoreCase(id)) {
				return sensitivityInfoDTO;
			}
		}
		return null;
	}

	private AnalyzersConfigFacade acf() {
		return ServiceRegistryFactory.get(AnalyzersConfigFacade.class);
	}

	/**
	 * Lists only non-legacy, supported origins. The status value is the action a toggle would
	 * take: "disable" when app detection is ON, "enable" otherwise. The result is null when no
	 * origin qualifies.
	 */
	private Map<String, Object> getInputsConfig() {
		final List<Map<String, Object>> origins = new ArrayList<Map<String, Object>>();
		for (final VulnerabilityOriginType origin : VulnerabilityOriginType.values()) {
			if (!origin.isLegacy() && origin.supported()) {
				final Map<String, Object> originMap = new HashMap<String, Object>();
				originMap.put("id", origin);
				final InputStatus istatus = Inputs.get(origin);
				final String status = (istatus.getAppDetectionPolicy() == DetectionPolicy.ON ? "Disable"
						: "Enable");

				originMap.put(STATUS, status.toLowerCase());
				originMap.put("checkboxChecked", istatus.getAppDetectionPolicy() == DetectionPolicy.ON);
				originMap.put("checkboxDisabled", false);
				origins.add(originMap);
			}
		}

		if (origins.isEmpty()) {
			return null;
		}
		final Map<String, Object> root = new HashMap<String, Object>();
		root.put("origins", origins);
		return root;
	}

	/**
	 * A DISABLED detection license hides detection, while UNLICENSED shows it read-only. Types are
	 * sorted by display name, beta types may be hidden, and each remaining type is routed to one
	 * of two entry builders.
	 */
	private List<Map<String, Object>> getAnalyzersConfig(final Configuration configuration) {
		final Application app = ContextHolder.getApplication();
		final LicenseStatus detectionStatus = configuration.getDetectionStatus();
		final boolean detectionHidden = (detectionStatus == LicenseStatus.DISABLED);
		final boolean detectionReadOnly = (detectionStatus == LicenseStatus.UNLICENSED);

		final LicenseStatus protectionStatus = configuration.getProtectionStatus();

		final List<VulnerabilityType> types = new ArrayList<VulnerabilityType>(VulnerabilityType.valid());

		Collections.sort(types, (o1, o2) -> o1.getDisplayName().compareTo(o2.getDisplayName()));

		final List<Map<String, Object>> vulnerabilityTypes = new ArrayList<Map<String, Object>>();

		for (final VulnerabilityType type : types) {

			if (isBetaAndmustHide(type)) {
				continue;
			}

			// The two library-style types get protection-only entries, while
			// REAL_TIME_WHITELISTING, TEXT_FIELDS, RMI_DETECTION and VULNERABILITIES get no entry
			// of their own.
			if (type == VulnerabilityType.AUTOMATED_REAL_TIME_WHITELISTING ||
					type == VulnerabilityType.CUSTOM_INPUT_VALIDATION) {
				processLibraryRules(app, detectionHidden, protectionStatus, vulnerabilityTypes, type);
			} else if (!(type == VulnerabilityType.REAL_TIME_WHITELISTING || type == VulnerabilityType.TEXT_FIELDS ||
					type == VulnerabilityType.RMI_DETECTION || type == VulnerabilityType.VULNERABILITIES)) {
				processNormalRules(app, detectionHidden, detectionReadOnly, protectionStatus, vulnerabilityTypes,
						type);
			}
		}
		return vulnerabilityTypes;
	}

	/**
	 * Without a current application the rule is Rule.NO_RULE, so detection and protection policies
	 * come from that default.
	 */
	private void processNormalRules(final Application app, final boolean detectionHidden,
			final boolean detectionReadOnly, final LicenseStatus protectionStatus,
			final List<Map<String, Object>> vulnerabilityTypes, final VulnerabilityType type) {
		final Analyzer analyzer = getAnalyzer(type);
		final Rule rule = (app != null ? app.getRule(type) : Rule.NO_RULE);

		final Map<String, Object> vulnerabilityType = new HashMap<String, Object>();
		vulnerabilityType.put("id", type.toString());
		vulnerabilityType.put("name", type.getDisplayName());
		vulnerabilityType.put("href", "../static/help/" + VulnerabilityFile.getFileName(type.toString()));
		vulnerabilityType.put("detectionHidden", detectionHidden);
		vulnerabilityType.put("detectionReadOnly", detectionReadOnly);
		vulnerabilityType.put("tags", type.getTags());

		// Detection fields are added only when an analyzer exists, can detect, and detection is
		// not hidden; in read-only mode the action status is left out and the checkbox is
		// disabled.
		if (analyzer != null && analyzer.canDetect() &&
				!detectionHidden) {
			vulnerabilityType.put("isDetectable", true);
			final String status = (rule.getDetectionPolicy() == DetectionPolicy.ON ? "Disable" : "Enable");

			if (!detectionReadOnly) {
				vulnerabilityType.put(STATUS, status.toLowerCase());
			}

			vulnerabilityType.put("checkboxChecked", rule.getDetectionPolicy() == DetectionPolicy.ON);
			vulnerabilityType.put("checkboxDisabled", detectionReadOnly);
		}

		// Protection fields appear only when the protection license is not DISABLED. The ptype
		// starts as the analyzer's blocking capability, or NONE without an analyzer.
		if (protectionStatus != LicenseStatus.DISABLED) {
			vulnerabilityType.put("protectionStatusNotDisabled", true);

			final boolean library = (app != null && app.getLibraryRule(type) != null);

			final ProtectionType agent = (analyzer != null ? analyzer.canBlock() : ProtectionType.NONE);

			vulnerabilityType.put("agent", agent);

			vulnerabilityType.put(PTYPE, agent);

			if (agent != ProtectionType.NONE) {
				vulnerabilityType.put(DISABLED, (protectionStatus == LicenseStatus.UNLICENSED));
				vulnerabilityType.put(PTYPE, agent);
				vulnerabilityType.put(POLICY, rule.getProtectionPolicy());
			}

			// A library rule is applied last and overrides the analyzer's ptype with BLOCK and the
			// policy with the library rule's policy.
			if (library) {
				final ProtectionPolicy active = app.getLibraryRule(type).getProtectionPolicy();
				vulnerabilityType.put("libaryID", "LIBRARY-" + type.toString());
				vulnerabilityType.put(DISABLED, (protectionStatus == LicenseStatus.UNLICENSED));
				vulnerabilityType.put(PTYPE, ProtectionType.BLOCK);
				vulnerabilityType.put(POLICY, active);
			}
		}
		vulnerabilityTypes.add(vulnerabilityType);
	}

	/**
	 * Builds protection-only entries with no detection fields. The policy comes from the type's
	 * own library rule, or else from the related type's, and stays OFF without an application or
	 * either rule.
	 */
	private void processLibraryRules(final Application app, final boolean detectionHidden,
			final LicenseStatus protectionStatus,
			final List<Map<String, Object>> vulnerabilityTypes, final VulnerabilityType type) {
		final Map<String, Object> vulnerabilityType = new HashMap<String, Object>();
		vulnerabilityType.put("id", type.toString());
		vulnerabilityType.put("name", type.getDisplayName());
		vulnerabilityType.put("href", "../static/help/" + VulnerabilityFile.getFileName(type.toString()));
		vulnerabilityType.put("detectionHidden", detectionHidden);
		vulnerabilityType.put("isInVulnerabilityType", true);
		vulnerabilityType.put("tags", type.getTags());

		if (protectionStatus != LicenseStatus.DISABLED) {
			vulnerabilityType.put("protectionStatusNotDisabled", true);

			ProtectionPolicy active = ProtectionPolicy.OFF;

			// Without a current application, or with no library rule for this type or its
			// fallback type, the policy stays OFF.
			if (app != null && app.getLibraryRule(type) != null) {
				active = app.getLibraryRule(type).getProtectionPolicy();
			} else if (app != null) {
				// Fall back to the library rule of the related type
				if (type == VulnerabilityType.AUTOMATED_REAL_TIME_WHITELISTING) {
					if (app.getLibraryRule(
							VulnerabilityType.REAL_TIME_WHITELISTING) != null) {
						active = app.getLibraryRule(
								VulnerabilityType.REAL_TIME_WHITELISTING).getProtectionPolicy();
					}
				} else if (type == VulnerabilityType.CUSTOM_INPUT_VALIDATION) {
					if (app.getLibraryRule(
							VulnerabilityType.TEXT_FIELDS) != null) {
						active = app.getLibraryRule(
								VulnerabilityType.TEXT_FIELDS).getProtectionPolicy();
					}
				}
			}
			vulnerabilityType.put(DISABLED, (protectionStatus == LicenseStatus.UNLICENSED));
			vulnerabilityType.put(PTYPE, ProtectionType.BLOCK);
			vulnerabilityType.put(POLICY, active);
		}
		vulnerabilityTypes.add(vulnerabilityType);
	}

	/**
	 * Hides a type only when HIDE_BETA_RULES is enabled and its tags include BETA; a null tag set
	 * never hides.
	 */
	private boolean isBetaAndmustHide(final VulnerabilityType vulnerabilityType) {
		return ConfigProperty.HIDE_BETA_RULES.isEnabled() && vulnerabilityType.getTags() != null
				&& vulnerabilityType.getTags().contains(VulnerabilityType.Tag.BETA);
	}

	/**
	 * The epoch sentinel gives an empty string; any other date is appended in Date.toString form.
	 */
	private String getLastConfigurationDateString() {
		final Date lcd = getLastConfigurationDate();
		if (NO_DATE.equals(lcd)) {
			return "";
		}
		return "Last configuration date: " + lcd;
	}

	/**
	 * Null when there is no configuration date. Otherwise an enabled HDIV_REMOTE_CONFIG_ENABLED
	 * gives "show-unlock-button" with "Configuration unlocked", and a disabled one gives the lock
	 * variants.
	 */
	private Map<String, String> getLockStatus() {
		final Date lcd = getLastConfigurationDate();
		if (NO_DATE.equals(lcd)) {
			return null;
		}

		final Map<String, String> lockedStatus = new HashMap<String, String>();

		lockedStatus
				.put("locked", (ConfigProperty.HDIV_REMOTE_CONFIG_ENABLED.isEnabled() ? "show-unlock-button"
					: "show-lock-button"));
		lockedStatus.put("title", (ConfigProperty.HDIV_REMOTE_CONFIG_ENABLED.isEnabled() ? "Configuration unlocked"
				: "Configuration locked"));

		return lockedStatus;
	}

	private Date getLastConfigurationDate() {
		final AnalyzersConfigFacade facade = acf();
		if (facade != null) {
			return facade.getLastConfigDate();
		}
		return NO_DATE;
	}

	private CodeCoverageService getCodeCoverageService() {
		return ServiceRegistryFactory.get(CodeCoverageService.class);
	}

	/**
	 * Assumes a registered coverage service, since it calls getSummary on the lookup result
	 * directly; getCoverage checks for one before calling.
	 */
	private CodeCoverageSummary getSummary() {
		return getCodeCoverageService().getSummary(ContextHolder.getApplication());
	}
}
