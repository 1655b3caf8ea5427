/*
 * Renders the HTML for the developer toolbar, the attack-blocked page and the captcha page by
 * filling MiniTemplator templates. Static helpers serve the blocked and captcha pages: custom
 * templates are read once from the config directory, and the bundled files are used when those are
 * absent. An instance is built per request from a DevTool.Configuration. generateToolbar picks a
 * bar template, then insertValues has DevtoolUtils split the captured DevtoolData into parallel
 * lists. It then renders each section (vulnerabilities, attacks, dependencies, queries, HTTP
 * calls) into HTML strings and sets them as toolbar variables, turning blocks on according to
 * configuration flags and license status.
 */
package org.velriren.ee.devtool;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.velriren.ee.commons.HtmlUtils;
import org.velriren.ee.commons.IDEUtils;
import org.velriren.ee.commons.IOUtils;
import org.velriren.ee.commons.VulnerabilityUtils;
import org.velriren.ee.commons.agent.services.DevTool;
import org.velriren.ee.commons.app.model.AttackLog;
import org.velriren.ee.commons.app.model.AttackLogSource;
import org.velriren.ee.commons.app.model.DevtoolData;
import org.velriren.ee.commons.app.model.ValidationInfo;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.config.main.MainConfig;
import org.velriren.ee.commons.threat.SQLQuery;
import org.velriren.ee.commons.threat.SeverityLevel;
import org.velriren.ee.commons.threat.SourceCodeVulnerability;
import org.velriren.ee.commons.threat.VulnerabilityOrigin;
import org.velriren.ee.commons.threat.VulnerabilitySource;
import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.commons.threat.VulnerableDependency;
import org.velriren.ee.devtool.endpoint.ConfigEndpoint;
import org.velriren.ee.devtool.endpoint.ControlEndpoint;
import org.velriren.ee.devtool.endpoint.DevtoolEndpoint;
import org.velriren.ee.devtool.endpoint.SensitiveDataEndpoint;
import org.velriren.ee.devtool.endpoint.StaticEndpoint;
import org.velriren.ee.devtool.util.WordUtils;
import org.velriren.ee.license.LicensedFeatures;
import org.velriren.ee.license.ProductLicense;

public class Devtool {

	private static final String NEW_LINE = "\n";
	private static final String SOURCE_CLASS = "sourceClass";
	private static final String VULNERABILITIES = "vulnerabilities";
	private static final String VALUE = "value";
	private static final String DEPENDENCIES2 = "dependencies";
	private static final String SEVERITY = "severity";

	/**
	 * Placeholder text shown in the vulnerabilities section, and also in the dependencies section
	 * when there is nothing to list.
	 */
	private static final String EMPTY_VULNERABILITIES = "There are no vulnerabilities.";
	private static final String EMPTY_QUERIES = "There are no queries.";
	/**
	 * Column width passed to WordUtils.wrap when dependency descriptions and SQL text are broken
	 * into lines with <br>.
	 */
	public static final int TEXT_MAX_WIDTH = 80;

	/**
	 * Endpoints tried in this order by getDevToolData, so the first one that claims a path wins.
	 */
	private static final List<DevtoolEndpoint> servlets = Arrays.asList(
		new StaticEndpoint(),
		new ConfigEndpoint(),
		new ControlEndpoint(),
		new SensitiveDataEndpoint());

	private final DevTool.Configuration configuration;
	private final ObjectMapper objectMapper;
	/**
	 * IDEs whose open-in-editor blocks are added to vulnerability rows that have a class name.
	 */
	private final List<IDEUtils.IDE> ides;

	/**
	 * True only when the configuration holds exactly one DevtoolData with a null URI;
	 * generateToolbar then uses the page bar template.
	 */
	private boolean pageBar = false;

	/**
	 * Asks each endpoint in list order and returns the first non-null answer; returns null when no
	 * endpoint accepts the path.
	 */
	public static String getDevToolData(String path, DevTool.Configuration configuration) {
		for (DevtoolEndpoint servlet : servlets) {
			final String data = servlet.accept(path, configuration);
			if (data != null) {
				return data;
			}
		}
		return null;
	}

	/**
	 * Reads customError on every call, so a custom attack page loaded by the static initializer
	 * takes precedence over the bundled file.
	 */
	private static String getAttackTemplate() {
		if (customError != null) {
			return customError;
		}
		return DevtoolUtils.readHtmlFile("hdivError.html");
	}

	/**
	 * Shortcut that renders the blocked page with the title "Attack Blocked" and a back value of
	 * 1.
	 */
	public static String generateAttack(String contextPath) {
		return generateAttack(contextPath, "Attack Blocked", 1);
	}

	public static String generateCaptchaAccepted(String contextPath, int tryNumber) {
		return generateAttack(contextPath, "Captcha Accepted", tryNumber);
	}

	/**
	 * The contextPath variable is set only when the template declares it, so a custom template can
	 * leave it out. Title and back are always set, and back is rendered as a decimal string.
	 */
	public static String generateAttack(String contextPath, String title, int back) {
		MiniTemplator templator = DevtoolUtils.templator(getAttackTemplate());
		if (templator.variableExists("contextPath")) {
			templator.setVariable("contextPath", contextPath);
		}
		templator.setVariable("title", title);
		templator.setVariable("back", Integer.toString(back));

		return templator.generateOutput();
	}

	private static String getCaptchaTemplate() {
		if (captchaError != null) {
			return captchaError;
		}
		return DevtoolUtils.readHtmlFile("hdivCaptcha.html");
	}

	/**
	 * The list must hold at least one image, because index 0 is read unconditionally. Each further
	 * image i gets variable captcha i and block captchaBlock i; with three images that gives
	 * captcha0, then captcha1 with captchaBlock1, then captcha2 with captchaBlock2.
	 */
	public static String generateCaptcha(List<String> base64Image, String captchaParam, String encodedTryNumber) {
		MiniTemplator templator = DevtoolUtils.templator(getCaptchaTemplate());

		templator.setVariable("captcha0", base64Image.get(0));
		for (int i = 1; i < base64Image.size(); i++) {
			templator.setVariable("captcha" + i, base64Image.get(i));
			templator.addBlock("captchaBlock" + i);
		}

		templator.setVariable("captchaParam", captchaParam);
		templator.setVariable("encodedTryNumber", encodedTryNumber);
		return templator.generateOutput();

	}

	/**
	 * Turns on the rule list for every attack; it is read once when the class loads and stays
	 * false if the license lookup throws.
	 */
	private static boolean ADVANCED_INFO = false;
	private static String customError;
	private static String captchaError;

	static {
		// A missing or unreadable custom file leaves the field null, which makes the getters fall
		// back to the bundled HTML.
		try {
			customError = getCustomFile("attack.html");
			captchaError = getCustomFile("captcha.html");
		} catch (Exception e) {
			// Do nothing
		}
		try {
			// Any failure while reading the license keeps ADVANCED_INFO at false.
			ADVANCED_INFO = MainConfig.getProductLicense().hasFeature(LicensedFeatures.ADVANCED_AGENT_CONFIG);
		} catch (Exception e) {
			// Do nothing
		}
	}

	/**
	 * Returns the whole file content as a string when the file exists in the config directory, and
	 * null otherwise; I/O errors go to the caller.
	 */
	private static String getCustomFile(String fileName) throws IOException {

		final File attackFile = ConfigProperty.fileOnConfigDir(fileName);

		if (attackFile.exists()) {
			try (FileInputStream in = new FileInputStream(attackFile)) {
				return IOUtils.toString(in);
			}
		}
		return null;
	}


	/**
	 * The same list object as configuration.devToolData, shared rather than copied; the getter at
	 * the end exposes it.
	 */
	private final List<DevtoolData> devtoolDataList;

	public Devtool(DevTool.Configuration configuration) {
		this(configuration, IDEUtils.isPlugin());
	}

	/**
	 * The varargs IDEs become a fixed-size list for contains checks.
	 */
	Devtool(DevTool.Configuration configuration, IDEUtils.IDE... ide) {
		this.devtoolDataList = configuration.devToolData;
		this.configuration = configuration;
		this.ides = Arrays.asList(ide);
		this.pageBar = devtoolDataList.size() == 1
				&& devtoolDataList.get(0).getUri() == null;
		this.objectMapper = new ObjectMapper();
		// Lenient parsing lets captured request bodies with raw control characters or unusual
		// backslash escapes still be read by processValidationInfoBody.
		this.objectMapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
		this.objectMapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
	}

	/**
	 * The page bar wins over the full/partial choice; otherwise configuration.fullBar selects
	 * between full and partial.
	 */
	public String generateToolbar() {
		MiniTemplator templator = DevtoolUtils
				.templator(pageBar ? DevtoolUtils.PAGE_BAR
						: configuration.fullBar ? DevtoolUtils.FULL_BAR : DevtoolUtils.PARTIAL_BAR);

		insertValues(templator);

		return templator.generateOutput();
	}

	/**
	 * Fills every toolbar variable and block. The lists are filled in parallel by
	 * DevtoolUtils.prepareVulnerabilitiesData, which also returns whether HTTP calls are present.
	 * When it returns false, queries are passed on as null, and both the query rows and the HTTP
	 * call timing are left out.
	 */
	private void insertValues(MiniTemplator toolbar) {

		List<String> methodList = new ArrayList<>();
		List<String> uriList = new ArrayList<>();
		List<SQLQuery> queries = new ArrayList<>(2);
		List<SourceCodeVulnerability> vulnerabilityList = new ArrayList<>();
		List<AttackLog> attackLogs = new ArrayList<>();
		List<VulnerableDependency> dependencies = new ArrayList<>();
		List<Long> timeList = new ArrayList<>();
		List<Boolean> ajaxRequestList = new ArrayList<>();
		List<Integer> statusCodeList = new ArrayList<>();
		List<List<ValidationInfo>> validationInfo = new ArrayList<>();
		List<UUID> idList = new ArrayList<>();
		// Starts true and is replaced by the value returned from prepareVulnerabilitiesData.
		Boolean httpCalls = true;

		final ProductLicense.LicenseStatus detectionStatus = configuration.getDetectionStatus();
		final ProductLicense.LicenseStatus protectionStatus = configuration.getProtectionStatus();

		// The license features are embedded as an HTML comment, so they are present in the page
		// source but not rendered.
		toolbar.setVariable("licenseFeatures", generateLicenseFeaturesComment(configuration.productLicense), true);

		httpCalls = DevtoolUtils.prepareVulnerabilitiesData(devtoolDataList, methodList, uriList, queries, vulnerabilityList,
				attackLogs, dependencies, timeList, ajaxRequestList, statusCodeList, validationInfo, idList, httpCalls);

		toolbar.setVariable("locked", ConfigProperty.HDIV_REMOTE_CONFIG_ENABLED.isEnabled() ? "unlock" : "lock");
		toolbar.setVariable("version", DevtoolUtils.getHdivVersion());
		toolbar.setVariable("devtool-url", configuration.contextPath + "/hdiv-devtool");
		toolbar.setVariable("allow-popstate", ConfigProperty.TOOLBAR_DELETE_ON_LOCATION_CHANGE.isEnabled());
		toolbar.setVariable("xhr-header", ConfigProperty.TOOLBAR_ADD_XHR_HEADER.isEnabled());

		// The iframe-detection flag and the per-severity colors are only set for the full bar
		// template.
		if (configuration.fullBar) {
			toolbar.setVariable("toolbarIframeDetection", ConfigProperty.TOOLBAR_IFRAME_DETECTION.isEnabled());
			for (SeverityLevel lvl : SeverityLevel.values()) {
				toolbar.setVariable("severity-level-color-" + lvl.name().toLowerCase(), lvl.getColor());
			}
		}

		// Runs before the count below, and it sorts vulnerabilityList in place.
		generateVulnerabilities(toolbar, vulnerabilityList, attackLogs, dependencies,
				httpCalls ? queries : null);

		if (configuration.queries) {
			toolbar.addBlock("queries");
		}
		// The dependencies block needs both the configuration flag and detection licensed as
		// ENABLED.
		if (configuration.dependencies && detectionStatus == ProductLicense.LicenseStatus.ENABLED) {
			toolbar.addBlock("dependencies");
		}
		if (httpCalls) {
			generateTime(toolbar, idList, timeList, uriList, methodList, ajaxRequestList, statusCodeList, validationInfo);
			toolbar.addBlock("httpCalls");
		}

		// Show alerts block
		int total = vulnerabilityList.size();
		// Only a count above one gives the plural: 1 shows "vulnerability", while 0 and 2 show
		// "vulnerabilities".
		toolbar.setVariable("vulnerabilitiesName", total > 1 ? "vulnerabilities" : "vulnerability");
		toolbar.setVariable("numVulnerabilities", total);
		// Alerts show only when there is at least one vulnerability, alerts are configured, and
		// detection is ENABLED.
		if (total != 0 && configuration.alerts && detectionStatus == ProductLicense.LicenseStatus.ENABLED) {
			toolbar.addBlock("blockAlerts");
		}

		if (configuration.appName != null && detectionStatus == ProductLicense.LicenseStatus.UNLICENSED) {
			int freeAppLicenses = configuration.productLicense.getFreeAppLicenses();
			// A free license count of -1 is shown as "unlimited"; any other value is shown as its
			// number, for example 3 becomes "3".
			toolbar.setVariable("appLicensesFree", freeAppLicenses == -1 ? "unlimited" : String.valueOf(freeAppLicenses));
			toolbar.addBlock("blockLicenseApp");
		}
		if (protectionStatus == ProductLicense.LicenseStatus.UNLICENSED) {
			int freeInstanceLicenses = configuration.productLicense.getFreeInstanceLicenses();
			toolbar.setVariable("instanceLicensesFree", freeInstanceLicenses == -1 ? "unlimited" : String.valueOf(freeInstanceLicenses));
			toolbar.addBlock("blockLicenseInstance");
		}

		if (configuration.controls) {
			toolbar.addBlock("controls");
		}
		// Protection shows for any status except DISABLED, so an UNLICENSED protection still gets
		// the block next to the license notice above.
		if (protectionStatus != ProductLicense.LicenseStatus.DISABLED) {
			toolbar.addBlock("protection");
		}
		if (detectionStatus == ProductLicense.LicenseStatus.ENABLED) {
			toolbar.addBlock("detection");
		}
	}

	/**
	 * Each feature takes one line: key-value features print as "key : value", and other features
	 * print their name, all wrapped in a multi-line HTML comment.
	 */
	private String generateLicenseFeaturesComment(ProductLicense productLicense) {
		final StringBuilder sb = new StringBuilder();
		sb.append("<!-- ")              .append(NEW_LINE);
		sb.append("---- LICENSE FEATURES ----")      .append(NEW_LINE).append(NEW_LINE);

		Set<ProductLicense.ProductFeature> features = productLicense.getFeatures();
		for (ProductLicense.ProductFeature feature : features) {
			if (feature.isKeyValue()) {
				sb.append(feature.getKey()).append(" : ").append(feature.getValue()).append(NEW_LINE);
			} else {
				sb.append(feature.getName()).append(NEW_LINE);
			}
		}
		sb.append(NEW_LINE).append("-->");
		return sb.toString();
	}

	/**
	 * The lists are read by the same index i, so they must all be as long as timeList. Each call
	 * becomes one row from a reset copy of the template, and the times are summed into totalTime.
	 */
	private void generateTime(MiniTemplator toolbar, List<UUID> idList, List<Long> timeList, List<String> uriList,
			List<String> methodList, List<Boolean> ajaxRequestList, List<Integer> statusCodeList,
			List<List<ValidationInfo>> validationInfo) {
		StringBuilder outputTimeDetail = new StringBuilder(128);
		MiniTemplator templator = DevtoolUtils.templator(6);

		long totalTime = 0;
		for (int i = 0; i < timeList.size(); i++) {
			Long time = timeList.get(i);
			String uri = uriList.get(i);
			String method = methodList.get(i);
			int statusCode = statusCodeList.get(i);
			List<ValidationInfo> vInfo = validationInfo.get(i);
			boolean isAjaxRequest = ajaxRequestList.get(i);

			// Starting each row from a reset clone stops blocks and variables of the previous row
			// from leaking into this one.
			templator = templator.cloneReset();
			templator.setVariable("id", idList.get(i));
			templator.setVariable(VALUE, time);
			// Each validation entry can add its own rendered body block to this row.
			for (ValidationInfo info : vInfo) {
				processValidationInfo(info, templator);
			}
			if (isAjaxRequest) {
				templator.addBlock("ajax");
			}
			templator.setVariableEsc("uri", uri);
			templator.setVariableEsc("method", method);

			// Any code below 400 stays green, 400 to 499 becomes orange, and 500 or above becomes
			// red; for example 302 is green, 404 is orange and 503 is red.
			String statusColor = "green";
			if (statusCode >= 400 && statusCode < 500) {
				statusColor = "orange";
			} else if (statusCode >= 500) {
				statusColor = "red";
			}

			templator.setVariable("status-color", statusColor);
			templator.setVariable("status-code", statusCode);
			// Every row but the last gets the separator block.
			if (i < uriList.size() - 1) {
				templator.addBlock("blockEnd");
			}
			outputTimeDetail.append(templator.generateOutput());
			totalTime += time;
		}
		toolbar.setVariable("totalTime", totalTime);
		toolbar.setVariable("times", outputTimeDetail);
		toolbar.setVariable("timeNum", timeList.size());
		// The highlight block depends only on the sensitive-data-recording property, not on the
		// toolbar configuration.
		if(ConfigProperty.SENSITIVE_DATA_RECORDING.isEnabled()) {
			toolbar.addBlock("highlight");
		}
	}

	/**
	 * The two buildParamsBody calls must come first. For PARAMS and PATH_VARIABLES entries they
	 * create the body that the null check then relies on. The block and variable names come from
	 * the lowercased type, so PARAMS fills paramsBody and adds block params.
	 */
	private void processValidationInfo(ValidationInfo info, MiniTemplator templator) {
		buildParamsBody(info, ValidationInfo.InfoType.PARAMS);
		buildParamsBody(info, ValidationInfo.InfoType.PATH_VARIABLES);

		if (info.getBody() != null) {
			String base = info.getType().name().toLowerCase();
			templator.setVariable(base + "Body", processValidationInfoBody(info));
			templator.addBlock(base);
		}
	}

	/**
	 * Does nothing unless the entry is of the given type and has details. Otherwise it writes a
	 * JSON object from the field names to their values and stores it as the entry's body. A null
	 * or empty value becomes "", a single value becomes that value, and several values become one
	 * string in list form, so values x and y give "[x, y]".
	 */
	private void buildParamsBody(ValidationInfo info, ValidationInfo.InfoType type) {
		if(info.getType() == type && !info.getDetails().isEmpty()) {
			StringBuilder sb = new StringBuilder();
			boolean first = true;

			sb.append("{");
			for (ValidationInfo.FieldDetails field : info.getDetails().values()) {

				if (!first) {
					sb.append(',');
				}
				first = false;
				// Names and values are JSON-escaped so that the built body can be parsed again by
				// objectMapper.
				sb.append("\"").append(jsonQuoted(field.getFieldName())).append("\": ");
				String[] value = field.getValue();
				if (value == null || value.length == 0) {
					sb.append("\"\"");
				} else if (value.length == 1) {
					final String escaped = jsonQuoted(value[0]);
					sb.append("\"").append(escaped).append("\"");
				} else {
					for (int i = 0; i < value.length; i++) {
						value[i] = jsonQuoted(value[i]);
					}
					sb.append("\"").append(Arrays.asList(value)).append("\"");
				}
			}
			sb.append("}");
			info.setBody(sb.toString());
		}
	}

	/**
	 * The text escaped for a JSON string, without the surrounding quotes.
	 */
	private static String jsonQuoted(String text) {
		return new String(JsonStringEncoder.getInstance().quoteAsString(text));
	}

	/**
	 * Parses the body and rebuilds it with HTML-marked keys, then pretty-prints it. An array body
	 * gives an array with one rebuilt object per element; any other body is rebuilt as one object.
	 * Parse or write errors are returned as "Error:" followed by the message, not thrown.
	 */
	private String processValidationInfoBody(ValidationInfo info) {

		try {
			StringBuilder sb = new StringBuilder();
			StringBuilder detail = new StringBuilder();

			JsonNode requestNode = objectMapper.readTree(info.getBody());
			Map<String, ValidationInfo.FieldDetails> newInfo = info.getDetails();

			JsonNode root;

			if (requestNode.isArray()) {
				ArrayNode node = new ArrayNode(null);
				root = node;
				for (JsonNode jsonNode : requestNode) {
					ObjectNode objectNode = new ObjectNode(null);
					node.add(objectNode);
					// Jackson's fields() yields nothing for non-object nodes, so a scalar array
					// element turns into an empty object.
					processValidationInfo(sb, detail, "", newInfo, jsonNode, objectNode);
				}
			} else {
				ObjectNode node = new ObjectNode(null);
				root = node;
				processValidationInfo(sb, detail, "", newInfo, requestNode, node);
			}

			String data = objectMapper.writer().withDefaultPrettyPrinter().writeValueAsString(root);
			// The markers added by the recursive method are swapped for HTML only after
			// serialization. KO marks a failed field (underlined), and RQ wraps the required
			// asterisk in italics.
			data = data.replace("__KO__", "<u>")
					.replace("--KO--", "</u>")
					.replace("__RQ__", "<i>")
					.replace("--RQ--", "</i>");

			// Each validation type marker becomes a span coloured by that type. The span is added
			// only now because its double quotes would otherwise be escaped by the JSON writer
			// inside the key.
			for (ValidationInfo.ValidationType type : ValidationInfo.ValidationType.values()) {
				data = data.replace("__" + type + "__",
						"<span class=\"hdiv-toolbar-status hdiv-toolbar-status-" + type.getColor() + "\">")
						.replaceAll("--" + type + "--", "</span>");
			}

			return data;

		} catch (IOException e) {
			System.out.println(info.getBody());
			e.printStackTrace();
			return "Error:" + e.getMessage();
		}

	}

	/**
	 * Walks the original node's fields and builds matching keys in newNode. The lookup path joins
	 * names with dots, and array items use an index or [*]. For example, {"user":{"name":"a"}}
	 * looks up "user" and then "user.name". A field with details becomes a marked-up key whose
	 * value is copied escaped and not descended into. Value nodes are copied escaped, and arrays
	 * and objects are walked recursively.
	 */
	private void processValidationInfo(StringBuilder sb, StringBuilder detail, String basePath, Map<String, ValidationInfo.FieldDetails> info, JsonNode original,
			ObjectNode newNode) {
		Iterator<Map.Entry<String, JsonNode>> it = original.fields();
		while (it.hasNext()) {
			Map.Entry<String, JsonNode> entry = it.next();
			String name = entry.getKey();
			// Field names are HTML-escaped because the rendered JSON is inserted into the page as
			// HTML.
			String shownName = HtmlUtils.htmlEscape(name);
			JsonNode value = entry.getValue();
			ValidationInfo.FieldDetails details = info.get(basePath + name);
			if (details != null) {
				// sb and detail are reused buffers shared across the whole recursion, so they are
				// cleared before each use.
				sb.setLength(0);
				sb.append(shownName);
				if (!details.isOk()) {
					sb.insert(0, "__KO__");
					sb.append("--KO--");
				}
				if (details.isRequired()) {
					sb.append("__RQ__*--RQ--");
				}
				// The type marker is added last so it wraps the whole name, including the KO and
				// RQ markers.
				sb.insert(0, "__" + details.getValidationType() + "__");
				sb.append("--" + details.getValidationType() + "--");
				detail.setLength(0);
				detail.append("<abbr title='");

				if (!details.isOk()) {
					detail.append("****ERROR**** ");
				}
				detail.append("Required:").append(details.isRequired() ? "Yes " : "No ");
				detail.append("ValidationType:" + details.getValidationType().getDisplayName().toLowerCase()).append(" ");
				if (details.getValues() != null) {
					String values = details.getValues();
					// Long value lists are cut to 100 characters: the first 96 characters followed
					// by "...]".
					if (values.length() > 100) {
						values = values.substring(0, 100 - 4) + "...]";
					}
					detail.append("Values:" + values);
				}

				detail.append("'>");
				// The abbr tag holding the tooltip goes in front of all markers, so the whole
				// marked name becomes its content.
				sb.insert(0, detail.toString());
				sb.append("</abbr>");
				newNode.set(sb.toString(), escapeNode(value));
			} else if (value.isValueNode()) {
				newNode.set(shownName, escapeNode(value));
			} else if (value.isArray()) {
				ArrayNode array = new ArrayNode(null);
				newNode.set(shownName, array);
				int i = 0;
				for (JsonNode jsonNode : value) {
					ObjectNode itemNode = new ObjectNode(null);
					array.add(itemNode);
					// When the details use a wildcard path for this array, every item is looked up
					// under [*]; otherwise each item uses its own index, such as items[0]. and
					// items[1]. in turn.
					processValidationInfo(sb, detail, basePath + name + "[" + (isWildCard(basePath + name, info) ? "*" : Integer.toString(i)) + "].", info, jsonNode, itemNode);
					i++;
				}
			} else {
				ObjectNode node = new ObjectNode(null);
				newNode.set(shownName, node);
				processValidationInfo(sb, detail, basePath + name + ".", info, value, node);
			}
		}
	}

	/**
	 * Returns a copy in which every text value and object key is HTML-escaped at every depth;
	 * numbers, booleans and nulls are returned unchanged.
	 */
	private JsonNode escapeNode(JsonNode node) {
		if (node.isTextual()) {
			return TextNode.valueOf(HtmlUtils.htmlEscape(node.asText()));
		}
		if (node.isArray()) {
			ArrayNode array = new ArrayNode(null);
			for (JsonNode item : node) {
				array.add(escapeNode(item));
			}
			return array;
		}
		if (node.isObject()) {
			ObjectNode object = new ObjectNode(null);
			Iterator<Map.Entry<String, JsonNode>> it = node.fields();
			while (it.hasNext()) {
				Map.Entry<String, JsonNode> entry = it.next();
				object.set(HtmlUtils.htmlEscape(entry.getKey()), escapeNode(entry.getValue()));
			}
			return object;
		}
		return node;
	}

	/**
	 * True when any detail key starts with the name followed by "[*].", for example "items[*].id"
	 * for the name "items".
	 */
	private boolean isWildCard(String name, Map<String, ValidationInfo.FieldDetails> info) {
		for (String key : info.keySet()) {
			if (key.startsWith(name + "[*].")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Both lists are sorted in place before rendering. Dependencies are grouped by CVE number in a
	 * LinkedHashMap, which keeps the sorted order, so numDependencies counts distinct CVEs and not
	 * entries.
	 */
	private void generateVulnerabilities(MiniTemplator toolbar, List<SourceCodeVulnerability> vulnerabilities, List<AttackLog> attacks, List<VulnerableDependency> dependencies, List<SQLQuery> queries) {

		DevtoolUtils.sortSourceCodeVulnerabilities(vulnerabilities);
		DevtoolUtils.sortVulnerableDependencies(dependencies);
		Map<String, List<VulnerableDependency>> adependencies = new LinkedHashMap<>();
		for (VulnerableDependency d : dependencies) {
			List<VulnerableDependency> dep = adependencies.get(d.getCveNumber());
			if (dep == null) {
				dep = new ArrayList<>();
				adependencies.put(d.getCveNumber(), dep);
			}
			dep.add(d);
		}

		toolbar.setVariable("numVulnerabilities", vulnerabilities.size());
		toolbar.setVariable("numAttacks", attacks.size());
		toolbar.setVariable("numDependencies", adependencies.size());

		// A null list shows 0, and a list of exactly 200 shows "200+"; any other size shows its
		// number, so 5 gives "5".
		toolbar.setVariable("numQueries", queries == null ? 0 : queries.size() == 200 ? "200+" : Integer.toString(queries.size()));

		// With a null list, prepareQueries sets nothing.
		prepareQueries(toolbar, queries);
		prepareVulnerabilities(toolbar, vulnerabilities);
		prepareAttacks(toolbar, attacks);
		prepareDependencies(toolbar, adependencies);
	}

	/**
	 * Renders one row per CVE group, taking the description, score and hash from the group's first
	 * entry. The section status comes from the highest first-entry score.
	 */
	private void prepareDependencies(MiniTemplator toolbar, Map<String, List<VulnerableDependency>> dependencies) {
		if (dependencies.isEmpty()) {
			toolbar.setVariable(DEPENDENCIES2, EMPTY_VULNERABILITIES);
			toolbar.setVariable(DEPENDENCIES2 + "Status", "green");
		} else {
			double maxSeverity = 0;
			MiniTemplator templator = DevtoolUtils.templator(3);
			StringBuilder outputVulnerabilitiesDetail = new StringBuilder();

			int i = 0;
			for (List<VulnerableDependency> v : dependencies.values()) {
				templator = templator.cloneReset();
				final VulnerableDependency vulnerability = v.get(0);
				maxSeverity = Math.max(maxSeverity, vulnerability.getCvssScore());

				templator.setVariable("type", VulnerabilityType.DEPENDENCY.getDisplayName() + ":" + vulnerability.getCvssScore());
				templator.setVariable("hash", vulnerability.getHash());
				templator.setVariable(SEVERITY, DevtoolUtils.getSeverity(vulnerability.getCvssScore()));
				// The label is wrapped together with the text and its length cut off afterwards,
				// so the line breaks are counted as if "Value: " were still there.
				templator.setVariable(VALUE, WordUtils.wrap("Value: " + HtmlUtils.htmlEscape(vulnerability.getDescription()), TEXT_MAX_WIDTH, "<br>", false).substring("Value: ".length()));
				templator.setVariable("cve", vulnerability.getCveNumber());
				templator.setVariable("score", vulnerability.getCvssScore());
				if (v.size() == 1) {
					templator.setVariable("dependency", v.get(0).getDependency());
				} else {
					// Several dependencies share the same CVE; their
					// distinct names are shown as one sorted list.
                    final Set<String> depNames = new TreeSet<>();
					for (VulnerableDependency vulnerableDependency : v) {
						depNames.add(vulnerableDependency.getDependency());
					}
                    final StringBuilder sb = new StringBuilder();
					for (String depName : depNames) {
						if (sb.length() > 0) {
							sb.append(", ");
						}
						sb.append(depName);
					}
					templator.setVariable("dependency", sb.toString());
				}

				// Uses the counter i because the map values have no index; every group but the
				// last gets the separator block.
				if (i < dependencies.size() - 1) {
					templator.addBlock("blockEnd");
				}
				if (configuration.hideHashPopup) {
					templator.addBlock("hashPopup");
				} else {
					templator.addBlock("hashInline");
				}
				outputVulnerabilitiesDetail.append(templator.generateOutput());
				i++;
			}
			toolbar.setVariable(DEPENDENCIES2, outputVulnerabilitiesDetail.toString());
			toolbar.setVariable(DEPENDENCIES2 + "Status", DevtoolUtils.getSeverity(maxSeverity));
		}
	}

	/**
	 * Renders one row per source-code vulnerability; the section status comes from the highest
	 * score in the list.
	 */
	private void prepareVulnerabilities(MiniTemplator toolbar, List<SourceCodeVulnerability> vulnerabilities) {
		if (vulnerabilities.isEmpty()) {
			toolbar.setVariable(VULNERABILITIES, EMPTY_VULNERABILITIES);
			toolbar.setVariable(VULNERABILITIES + "Status", "green");
		} else {
			double maxSeverity = 0;
			StringBuilder outputVulnerabilitiesDetail = new StringBuilder();
			MiniTemplator templator = DevtoolUtils.templator(2);
			for (int i = 0; i < vulnerabilities.size(); i++) {
				SourceCodeVulnerability vulnerability = vulnerabilities.get(i);
				templator = templator.cloneReset();
				maxSeverity = Math.max(maxSeverity, vulnerability.getScore());

				templator.setVariable("id", vulnerability.getId().toString());
				templator.setVariable("hash", Long.toString(vulnerability.getHash()));
				templator.setVariable("name", vulnerability.getType().getDisplayName());
				templator.setVariable("type", vulnerability.getType().toString());
				templator.setVariable("score", Double.toString(vulnerability.getScore()));
				templator.setVariable(SEVERITY, DevtoolUtils.getSeverity(vulnerability.getScore()));

				String tainted = vulnerability.getTaintedValue();
				if (tainted != null) {
					templator.setVariable("value", DevtoolUtils.strong(tainted));
					templator.addBlock(VALUE);
				}

				if (vulnerability.getUrl() != null) {
					templator.setVariable("uri", HtmlUtils.htmlEscape(vulnerability.getUrl()));
				} else {
					templator.setVariable("uri", "-");
				}

				// One of two CSS class names is chosen by whether the vulnerability has more than
				// one source.
				boolean multipleSources = vulnerability.getSources().size() > 1;
				templator.setVariable(SOURCE_CLASS, multipleSources ? "source-multiple" : "source-single");
				templator.addBlock(SOURCE_CLASS);

				// The source block is added once per source, each time with the variables of that
				// source; the param and ovalue sub-blocks appear only when their values are
				// present.
				for (VulnerabilitySource source : vulnerability.getSources()) {
					templator.setVariable("origin", source.getOrigin().name());
					if (source.getHttpParameterName() != null) {
						templator.setVariable("param", HtmlUtils.htmlEscape(source.getHttpParameterName()));
						// Sources from the database are labelled as a column; other origins take
						// their label from the parameter type.
						if(source.getOrigin() == VulnerabilityOrigin.DATABASE) {
							templator.setVariable("label", "Column Label");
						} else {
							String label = VulnerabilityOriginType.toString(source.getParamType());
							templator.setVariable("label", label);
						}
						templator.addBlock("param");
					}
					String originalValue = source.getHttpOriginalValue();
					if (originalValue != null) {
						templator.setVariable("ovalue", HtmlUtils.htmlEscape(originalValue));
						templator.addBlock("ovalue");
					}
					templator.addBlock("source");
				}
				if (configuration.hideHashPopup) {
					templator.addBlock("hashPopup");
				} else {
					templator.addBlock("hashInline");
				}
				// A negative line number is shown with a tilde, so -12 becomes "~12"; the
				// lineNumber block itself is added only for a non-zero line.
				templator.setVariable("line", Integer.toString(vulnerability.getLineNumber()).replace("-", "~"));
				if (vulnerability.getClassName() != null) {
					templator.setVariable("where",
							VulnerabilityUtils.getVunerabilityOriginType(vulnerability.getClassName(), VulnerabilityType.Platform.getPlatform().name()));
					templator.setVariable("class", vulnerability.getClassName());
					templator.addBlock("where");
					if (ides.contains(IDEUtils.IDE.ECLIPSE)) {
						templator.addBlock("eclipse");
					}
					if (ides.contains(IDEUtils.IDE.IDEA)) {
						templator.addBlock("idea");
					}
					if (ides.contains(IDEUtils.IDE.VISUALSTUDIO)) {
						templator.addBlock("visualstudio");
					}
				}
				if (vulnerability.getLineNumber() != 0) {
					templator.addBlock("lineNumber");
				}

				// A null details value adds no block, and an empty one adds both the disabled and
				// the normal block; the HTTP details below follow the same rule.
				if (vulnerability.getDetails() != null) {
					if (vulnerability.getDetails().isEmpty()) {
						templator.addBlock("details-disabled");
					}
					templator.addBlock("details");
				}
				if (vulnerability.getHttpDetails() != null) {
					if (vulnerability.getHttpDetails().isEmpty()) {
						templator.addBlock("httpdetails-disabled");
					}
					templator.addBlock("httpdetails");
				}
				if (i < vulnerabilities.size() - 1) {
					templator.addBlock("blockEnd");
				}
				outputVulnerabilitiesDetail.append(templator.generateOutput());

			}
			toolbar.setVariable(VULNERABILITIES, outputVulnerabilitiesDetail.toString());
			toolbar.setVariable(VULNERABILITIES + "Status", DevtoolUtils.getSeverity(maxSeverity));
		}
	}

	/**
	 * Renders one row per attack with a score derived from its rule name; the section status comes
	 * from the highest score.
	 */
	private void prepareAttacks(MiniTemplator toolbar, List<AttackLog> attacks) {
		if (attacks.size() == 0) {
			toolbar.setVariable("attacks", "There are no attacks.");
			toolbar.setVariable("attacksStatus", "green");
		} else {
			double maxSeverity = 0;
			StringBuilder outputVulnerabilitiesDetail = new StringBuilder();
			MiniTemplator templator = DevtoolUtils.templator(10);
			// Starts from the license flag and is never reset inside the loop, so once one attack
			// turns it on, the rules of every later attack are shown too.
			boolean showAttacks = ADVANCED_INFO;

			for (int i = 0; i < attacks.size(); i++) {
				AttackLog attack = attacks.get(i);
				templator = templator.cloneReset();

				String ruleName = attack.getValidationRuleName();
				double score = 10;
				List<String> parsedRules = new ArrayList<>();
				// A rule name containing "@@@" is split into rules of the form "name [score]", and
				// the scores are summed. For "a [3.5]@@@__b [2]" the score is 5.5, and the rules
				// become a and b. A rule name without this separator keeps score 10 and is listed
				// as it is.
				if (ruleName != null && ruleName.contains("@@@")) {
					String[] rules = ruleName.split("@@@");
					score = 0;
					for (String rule : rules) {
						int start = rule.lastIndexOf('[');
						int end = rule.lastIndexOf(']');
						if (start != -1 && end != -1) {
							try {
								score += Double.parseDouble(rule.substring(start + 1, end));
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Drops the character just before the '[', which is the space in "a
							// [3.5]".
							String singleRuleName = rule.substring(0, start - 1);
							// Rules prefixed with "__" are listed with the prefix removed and do
							// not turn on the rule display; any unprefixed rule does.
							if (singleRuleName.startsWith("__")) {
								parsedRules.add(singleRuleName.replace("__", ""));
							} else {
								parsedRules.add(singleRuleName);
								showAttacks = true;
							}
						}
					}
				} else if (ruleName != null) {
					parsedRules.add(ruleName);
				}

				maxSeverity = Math.max(maxSeverity, score);

				templator.setVariable("id", attack.getId());
				// Scores above 10 are shown as "10.0+", so with the example above the suffix is
				// ":5.5".
				String scoreData = ":" + (score > 10 ? "10.0+" : Double.toString(score));
				try {
					// An attack type that is not a VulnerabilityType constant falls into the catch
					// and is shown raw, without the fix block.
					VulnerabilityType type = VulnerabilityType.valueOf(attack.getAttackType());
					templator.setVariable("type", type.toString() + scoreData);
					templator.setVariable("name", type.getDisplayName() + scoreData);
					templator.addBlock("fix");
				} catch (Exception e) {
					templator.setVariable("type", attack.getAttackType() + scoreData);
					templator.setVariable("name", attack.getAttackType() + scoreData);
				}

				templator.setVariable(SEVERITY, DevtoolUtils.getAttackSeverity(score));
				// Scores below 7 recommend NOTIFY and higher ones BLOCK; the default score of 10
				// therefore recommends BLOCK.
				templator.setVariable("recommendedAction", score < 7 ? "NOTIFY" : "BLOCK");
				templator.setVariable("takenAction", attack.getActionTaken() == AttackLog.ActionTaken.NOTIFY ? "NOTIFY" : "BLOCK");

				if (attack.getParamValue() != null) {
					templator.setVariable(VALUE, DevtoolUtils.strong(attack.getParamValue()));
					templator.addBlock(VALUE);
				}
				if (showAttacks && !parsedRules.isEmpty()) {
					templator.setVariable("rules", parsedRules.toString());
					templator.addBlock("rules");
				}

				if (attack.getHttpDetails() != null) {
					if (attack.getHttpDetails().isEmpty()) {
						templator.addBlock("httpdetails-disabled");
					}
					templator.addBlock("httpdetails");

				}
				if (attack.getUrl() != null) {
					templator.setVariable("uri", HtmlUtils.htmlEscape(attack.getUrl()));
				} else {
					templator.setVariable("uri", "-");
				}
				boolean multipleSources = attack.getSources().size() > 1;
				templator.setVariable(SOURCE_CLASS, multipleSources ? "source-multiple" : "source-single");
				templator.addBlock(SOURCE_CLASS);

				for (AttackLogSource source : attack.getSources()) {
					if (validParam(source.getParamName())) {
						templator.setVariable("param", HtmlUtils.htmlEscape(source.getParamName()));

						templator.setVariable("label", VulnerabilityOriginType.toString(source.getParamType()));
						templator.addBlock("param");
					}
					if (validParam(source.getOriginalParamValue())) {
						templator.setVariable("originalValue", HtmlUtils.htmlEscape(source.getOriginalParamValue()));
						templator.addBlock("originalValue");
					}
					templator.addBlock("source");
				}

				if (i < attacks.size() - 1) {
					templator.addBlock("blockEnd");
				}
				outputVulnerabilitiesDetail.append(templator.generateOutput());

			}
			toolbar.setVariable("attacks", outputVulnerabilitiesDetail.toString());
			toolbar.setVariable("attacksStatus", DevtoolUtils.getAttackSeverity(maxSeverity));
		}
	}

	/**
	 * Rejects both null and empty strings, so empty source fields get no block.
	 */
	private boolean validParam(final String param) {
		return param != null && param.length() > 0;
	}

	/**
	 * A null list leaves all query variables unset, which is how the section is skipped when there
	 * are no HTTP calls.
	 */
	private void prepareQueries(MiniTemplator toolbar, List<SQLQuery> queries) {
		if (queries != null) {
			if (queries.isEmpty()) {
				toolbar.setVariable("queries", EMPTY_QUERIES);
				toolbar.setVariable("queriesStatus", "green");
				toolbar.setVariable("totalSQLTime", "0");
			} else {
				StringBuilder outputQueriesDetail = new StringBuilder();
				MiniTemplator templator = DevtoolUtils.templator(4);

				// Sorts the list in place, slowest query first.
				Collections.sort(queries, (o1, o2) -> (int) (o2.getTime() - o1.getTime()));

				long totalTime = 0;
				long max = 0;
				String status = "green";
				for (int i = 0; i < queries.size(); i++) {
					SQLQuery query = queries.get(i);
					templator = templator.cloneReset();
					totalTime += query.getTime();

					templator.setVariable("id", query.getId());
					templator.setVariable("type", query.getType());
					templator.setVariable("sql", WordUtils.wrap("Query: " + HtmlUtils.htmlEscape(query.getSql()), TEXT_MAX_WIDTH, "<br>", false).substring("Query: ".length()));
					templator.setVariable("time", query.getTime());
					if (query.getLineNumber() != 0) {
						templator.setVariable("class", query.getClassName());
						templator.setVariable("line", Integer.toString(query.getLineNumber()).replace("-", "~"));
						templator.addBlock("where");
					}
					// Status follows the severity of the slowest query. For times 120 and 30 it is
					// the severity for 120; when every time is 0 it stays green.
					String severity = DevtoolUtils.getQuerySeverity(query.getTime());
					if (query.getTime() > max) {
						status = severity;
						max = query.getTime();
					}
					templator.setVariable("status", severity);
					if (i < queries.size() - 1) {
						templator.addBlock("blockEnd");
					}
					outputQueriesDetail.append(templator.generateOutput());

				}
				toolbar.setVariable("totalSQLTime", totalTime);
				toolbar.setVariable("queries", outputQueriesDetail.toString());
				toolbar.setVariable("queriesStatus", status);
			}
		}
	}


    public List<DevtoolData> getDevtoolDataList() {
        return devtoolDataList;
    }

    /**
     * Returns the list built in the constructor, which is fixed in size.
     */
    public List<IDEUtils.IDE> getIdes() {
        return ides;
    }
}
