package org.velriren.ee.devtool;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.velriren.ee.commons.HtmlUtils;
import org.velriren.ee.commons.IOUtils;
import org.velriren.ee.commons.app.model.AttackLog;
import org.velriren.ee.commons.app.model.DevtoolData;
import org.velriren.ee.commons.app.model.ValidationInfo;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.client.Dependency;
import org.velriren.ee.commons.client.Vulnerabilities;
import org.velriren.ee.commons.client.Vulnerability;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.threat.SQLQuery;
import org.velriren.ee.commons.threat.SeverityLevel;
import org.velriren.ee.commons.threat.SourceCodeVulnerability;
import org.velriren.ee.commons.threat.VulnerableDependency;

/**
 * Utility class for the Devtool
 *
 */
public class DevtoolUtils {

	/**
	 * The classpath folder containing the devtool html files
	 */
	public static final String ORG_HDIV_EE_DEVTOOL = "/org/velriren/ee/devtool/";

	private static final String CANNOT_READ_FILE = "Cannot read file:";

	/**
	 * The order must match the index constants below, since CONTENTS[i] holds TEMPLATES[i]. For
	 * example, BLOCK_DETAILS = 8 reads "blockPropagation.html" and HTTP_DETAILS = 11 reads
	 * "requestdetails.html".
	 */
	private static final String[] TEMPLATES = { "contentToolbar.html", "toolbar.html", "blockVulnerabilities.html",
			"blockDependencies.html", "blockQuery.html", "blockWarnings.html", "blockTime.html", "mainToolbar.html",
			"blockPropagation.html", "details.html", "blockAttacks.html", "requestdetails.html" };

	/**
	 * This is filled by the next static block, which must stay above the FULL_BAR block because
	 * static initializers run in textual order.
	 */
	private static final String[] CONTENTS = new String[DevtoolUtils.TEMPLATES.length];

	static {
		for (int i = 0; i < CONTENTS.length; i++) {
			CONTENTS[i] = readHtmlFile(TEMPLATES[i]);
		}
	}

	static final int MAIN_HTML_CONTENT = 0;
	static final int MAIN_HTML_FULL = 1;
	static final int BLOCK_VULNERABILITIES = 2;
	static final int BLOCK_DEPENDENCIES = 3;
	static final int BLOCK_QUERY = 4;
	static final int BLOCK_WARNINGS = 5;
	static final int BLOCK_TIME = 6;
	static final int MAIN = 7;
	static final int BLOCK_DETAILS = 8;
	static final int DETAILS = 9;
	static final int BLOCK_ATTACKS = 10;
	static final int HTTP_DETAILS = 11;

	private static final MiniTemplatorCache cache = new MiniTemplatorCache();

	/**
	 * Full toolbar with the main toolbar and its content
	 */
	public static final String FULL_BAR;

	/**
	 * Full toolbar with the page logo
	 */
	public static final String PAGE_BAR;

	/**
	 * Main toolbar with its content
	 */
	public static final String PARTIAL_BAR;

	static {
		// The main toolbar is inserted before the content, so an "hdiv-content-toolbar"
		// placeholder inside mainToolbar.html gets filled too. String.replace swaps every
		// occurrence.
		String toolbar = getHtml(DevtoolUtils.MAIN_HTML_FULL);
		toolbar = toolbar.replace("hdiv-main-toolbar", getHtml(DevtoolUtils.MAIN));
		toolbar = toolbar.replace("hdiv-content-toolbar", getHtml(DevtoolUtils.MAIN_HTML_CONTENT));
		FULL_BAR = toolbar;

		PAGE_BAR = FULL_BAR.replace("<!-- logoPage -->",
				DevtoolUtils.readHtmlFile("pageLogo.html"));

		toolbar = getHtml(DevtoolUtils.MAIN);
		toolbar = toolbar.replace("hdiv-content-toolbar", getHtml(DevtoolUtils.MAIN_HTML_CONTENT));
		PARTIAL_BAR = toolbar;
	}

	private DevtoolUtils() {
		// no-op
	}

	/**
	 * Read the html file
	 *
	 * @param html
	 *            The name of the html file
	 * @return The html content
	 */
	public static String readHtmlFile(String html) {
		// A missing or unreadable file yields the "Cannot read file:" text instead of null or an
		// exception. As a result the static initializers never fail, and the message appears
		// inside the HTML.
		String file = ORG_HDIV_EE_DEVTOOL + html;
		Reader reader = null;
		try {
			InputStream in = Devtool.class.getResourceAsStream(file);
			if (in != null) {
				// This decodes with the platform default charset, while FreeMarkerWriter uses
				// UTF-8.
				reader = new InputStreamReader(in);
				return IOUtils.toString(reader);
			} else {
				return CANNOT_READ_FILE + file;
			}
		} catch (Exception e) {
			System.err.println(CANNOT_READ_FILE + file);
			e.printStackTrace();
			return CANNOT_READ_FILE + file;
		} finally {
			IOUtils.closeQuietly(reader);
		}
	}

	/**
	 * There is no range check; indexes outside 0 to 11 throw ArrayIndexOutOfBoundsException.
	 */
	static String getHtml(int html) {
		return CONTENTS[html];
	}

	static MiniTemplator templator(int html) {
		return templator(getHtml(html));
	}

	/**
	 * Create a Devtool template using a raw string
	 *
	 * @param template
	 *            The string template
	 * @return A MiniTemplator instance for this template entry
	 */
	public static MiniTemplator templator(String template) {
		MiniTemplator.TemplateSpecification spec = new MiniTemplator.TemplateSpecification();
		spec.templateText = template;
		try {
			return cache.get(spec);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Build the {@link DevtoolData} from the trace file data.
	 * 
	 * @param v
	 *            The trace file data
	 * @param appName
	 *            The application name to filter by, or {@code null} for all
	 * @return A list with a single {@link DevtoolData}, or an empty list on error
	 */
	public static List<DevtoolData> getTraceFileDevtoolData(Vulnerabilities v, String appName) {
		// Any exception yields an empty list rather than partial data. Examples are an unknown
		// actionTaken name passed to valueOf, or a null app name on an entry while filtering.
		try {

			DevtoolData data = new DevtoolData();
			List<SourceCodeVulnerability> vulnerabilities = new ArrayList<>();
			List<AttackLog> attacks = new ArrayList<>();
			List<VulnerableDependency> dependencies = new ArrayList<>();
			for (Vulnerability vulnerability : v.getVulnerabilities()) {
				// A null appName keeps every entry; otherwise the match is exact and
				// case-sensitive.
				if (appName != null && !vulnerability.getAppName().equals(appName)) {
					continue;
				}
				vulnerabilities.add(SourceCodeVulnerability.create(vulnerability));
			}
			for (Vulnerabilities.Attack attack : v.getAttacks()) {

				if (appName != null && !attack.getAppName().equals(appName)) {
					continue;
				}
				// Each attack log gets the current date, not a date taken from the trace entry.
				AttackLog attackLog = new AttackLog(new Date(), attack.getType(), attack.getUrl(),
						attack.getParamValue(),
						null, null, null,
						attack.getValidationRule(), Long.valueOf(0L),
						AttackLog.mapAttackSources(VulnerabilityOriginType.PARAMETER, attack.getSources()));
				attackLog.setActionTaken(AttackLog.ActionTaken.valueOf(attack.getActionTaken()));
				attacks.add(attackLog);

			}
			for (Dependency vulnerableDependency : v.getDependencies()) {
				if (appName != null && !vulnerableDependency.getAppName().equals(appName)) {
					continue;
				}
				dependencies.add(new VulnerableDependency(vulnerableDependency.getCveNumber(),
						vulnerableDependency.getDescription(), null, null,
						vulnerableDependency.getDependency(), vulnerableDependency.getScore(),
						vulnerableDependency.getHash()));
			}
			for (SourceCodeVulnerability vulnerability : vulnerabilities) {
				data.addVulnerability(vulnerability);
			}
			for (AttackLog attack : attacks) {
				data.addAttackLog(attack);
			}
			for (VulnerableDependency vulnerableDependency : dependencies) {
				data.addVulnerableDependency(vulnerableDependency);
			}
			return Collections.singletonList(data);
		} catch (Exception e) {
			return Collections.emptyList();
		}
	}

	/**
	 * @return The application version, or "0.0" if not set
	 */
	public static String getHdivVersion() {
		String version = ConfigProperty.APPLICATION_VERSION.getValue();
		return version != null ? version : "0.0";
	}

	/**
	 * Sort a list of {@link VulnerableDependency} by severity
	 *
	 * @param dependencies
	 *            The list to sort
	 */
	public static void sortVulnerableDependencies(List<VulnerableDependency> dependencies) {
		// This sorts by descending CVSS score. The difference is scaled by 1000 and truncated, so
		// 9.8 vs 7.5 gives 2300, but scores closer than 0.001 compare equal.
		Collections.sort(dependencies, ( VulnerableDependency o1, VulnerableDependency o2 ) ->
		(int) ((o2.getCvssScore() - o1.getCvssScore()) * 1000D));
	}

	/**
	 * @param vulnerabilities
	 *            The list to sort by severity.
	 */
	public static void sortSourceCodeVulnerabilities(List<SourceCodeVulnerability> vulnerabilities) {
		Collections.sort(vulnerabilities, new Comparator<SourceCodeVulnerability>() {

			@Override
			public int compare(SourceCodeVulnerability o1, SourceCodeVulnerability o2) {
				// The score only dominates for large gaps. A 0.01 score difference adds 10, while
				// first letters 'a' vs 'z' add -25, so the letter decides. Equal sums fall back to
				// ascending line number.
				double value = compareScore(o2, o1) + toNumber(o1) - toNumber(o2);
				if (value != 0D) {
					// Truncation maps a non-zero fraction such as 0.4 to 0, so that pair counts as
					// equal without consulting line numbers.
					return (int) value;
				} else {
					return o1.getLineNumber() - o2.getLineNumber();
				}
			}

			private int toNumber(SourceCodeVulnerability v) {
				return Character.toLowerCase(v.getType().getDisplayName().charAt(0));
			}

			private double compareScore(SourceCodeVulnerability o1, SourceCodeVulnerability o2) {
				return (o1.getScore() - o2.getScore()) * 1000D;
			}
		});
	}

	/**
	 * @param severity
	 *            the severity
	 * @return The severity in English form
	 */
	public static String getAttackSeverity(final double severity) {
		// There are only two levels: scores below 7.0 are low, and 7.0 and above are high.
		if (severity < 7.0D) {
			return SeverityLevel.LOW.name().toLowerCase();
		}
		return SeverityLevel.HIGH.name().toLowerCase();
	}

	/**
	 * Generate an html color object for a query with an specific execution time.
	 *
	 * @param time
	 *            The execution time
	 * @return An html color
	 */
	public static String getQuerySeverity(long time) {
		// Above 3000 is red, 1001 to 3000 orange, 300 to 1000 yellow, and below 300 green.
		if (time > 3000L) {
			return "red";
		}
		if (time > 1000L) {
			return "orange";
		}
		if (time >= 300L) {
			return "yellow";
		}
		return "green";
	}

	/**
	 * Return the severity in English form.
	 *
	 * @param severity
	 *            the severity number
	 * @return The severity in English form
	 */
	public static String getSeverity(double severity) {
		return SeverityLevel.findBySeverity(severity).name().toLowerCase();
	}

	/**
	 * Escape the message for HTML and turn the ":+-" and "-+:" markers into bold tags.
	 *
	 * @param original
	 *            The original message
	 * @return The escaped message with bold markers replaced
	 */
	public static String strong(String original) {
		return HtmlUtils.htmlEscape(original).replace(":+-", "<b>").replace("-+:", "</b>");
	}

	/**
	 * Collect the data of each {@link DevtoolData} into the given lists. At most 200 queries are kept.
	 *
	 * @return whether the last entry is an HTTP call (has a URI), or the given flag if there is none
	 */
	public static boolean prepareVulnerabilitiesData(List<DevtoolData> devtoolDataList, List<String> methodList,
			List<String> uriList, List<SQLQuery> queries, List<SourceCodeVulnerability> vulnerabilityList,
			List<AttackLog> attackLogs, List<VulnerableDependency> dependencies, List<Long> timeList,
			List<Boolean> ajaxRequestList, List<Integer> statusCodeList, List<List<ValidationInfo>> validationInfo,
			List<UUID> idList, Boolean httpCalls) {
		for (int i = 0; devtoolDataList != null && i < devtoolDataList.size(); i++) {
			DevtoolData devtoolData = devtoolDataList.get(i);
			// Method, URI, time, ajax flag, status, validation info and id get one entry per
			// request, which keeps those lists index-aligned. Vulnerabilities, dependencies,
			// queries and attacks are flattened.
			methodList.add(devtoolData.getMethod());
			httpCalls = devtoolData.getUri() != null;
			uriList.add(devtoolData.getUri());
			vulnerabilityList.addAll(devtoolData.getVulnerabilities());
			dependencies.addAll(devtoolData.getVulnerableDependencies());
			if (devtoolData.getEndRequestDate() != null) {
				// This assumes the initial date is set whenever the end date is.
				timeList.add(Long.valueOf(
						devtoolData.getEndRequestDate().getTime() - devtoolData.getInitialRequestDate().getTime()));
			} else {
				timeList.add(Long.valueOf(0));
			}
			ajaxRequestList.add(Boolean.valueOf(devtoolData.isAjaxRequest()));
			statusCodeList.add(Integer.valueOf(devtoolData.getStatusCode()));
			queries.addAll(devtoolData.getSQLQueries());
			validationInfo.add(devtoolData.getValidationInfo());
			attackLogs.addAll(devtoolData.getAttackLogs());
			idList.add(devtoolData.getId());
		}

		// Queries are dropped from the end, keeping the first 200, including any the caller's list
		// already held.
		while (queries.size() > 200) {
			queries.remove(queries.size() - 1);
		}
		return httpCalls;
	}

}
