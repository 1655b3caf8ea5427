/*
 * Handles control commands for analyzers, inputs, configuration properties, hidden findings and a
 * few diagnostic commands. The path arrives with the base prefix already removed by
 * DevtoolEndpoint.accept. doAccept tries each VulnerabilityType prefix first, then each
 * VulnerabilityOriginType prefix, then the fixed prefixes. It returns a short text reply, or null
 * when nothing matched. Branches that change analyzer or input state usually end with
 * cs().saveConfig() so the change is persisted. Any exception thrown here, such as an unknown enum
 * name, a bad number or a missing segment, is caught by accept and becomes null.
 */
package org.velriren.ee.devtool.endpoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.velriren.ee.commons.IOUtils;
import org.velriren.ee.commons.agent.services.DevTool;
import org.velriren.ee.commons.analyzers.AnalyzerStatus;
import org.velriren.ee.commons.analyzers.DetectionPolicy;
import org.velriren.ee.commons.analyzers.Exclusion;
import org.velriren.ee.commons.analyzers.InputStatus;
import org.velriren.ee.commons.analyzers.Inputs;
import org.velriren.ee.commons.analyzers.ProtectionPolicy;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.model.DevtoolData;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.threat.Vulnerability;
import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.commons.threat.VulnerableDependency;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControlEndpoint extends DevtoolEndpoint {

	public static final String CONTROL_PATH = "control/";

	public static final String ANALYZERS_ENABLE = "analyzers/status/";

	public static final String INPUTS_ENABLE = "inputs/status/";

	/**
	 * Also the start of the library form "analyzers/blocking/LIBRARY-<type>/<policy>", which is
	 * checked after the plain "analyzers/blocking/<type>" form for the same type.
	 */
	public static final String ANALYZERS_BLOCKING = "analyzers/blocking/";

	public static final String ANALYZERS_CMD = "analyzers/cmd/";

	public static final String ANALYZERS_HIDE = "analyzers/hide/";

	private static Logger logger = LoggerFactory.getLogger("ControlServlet");

	/**
	 * Diagnostic subcommands under "cmd/" are matched only after both type loops have found
	 * nothing.
	 */
	private static final String CMD = "cmd/";

	public ControlEndpoint() {
		super(CONTROL_PATH);
	}

	@Override
	public String doAccept(String path, DevTool.Configuration configuration) {
		// Matching uses startsWith, so the first type in valid() order whose prefix fits the path
		// wins.
		for (VulnerabilityType type : VulnerabilityType.valid()) {
			if (path.startsWith(ANALYZERS_ENABLE + type.toString())) {
				// The +1 skips the separator after the type name, so
				// "analyzers/status/<type>/enable" yields "enable". If nothing follows the type
				// name, substring throws, and accept turns that into null.
				return analyzerConfig(type, false, path.substring((ANALYZERS_ENABLE + type.toString()).length() + 1));
			} else if (path.startsWith(ANALYZERS_BLOCKING + type.toString())) {
				// The policy text must match a ProtectionPolicy constant exactly, because
				// analyzerConfig passes it to valueOf, which is case-sensitive.
				return analyzerConfig(type, true, protection(path, type, false));
			} else if (path.startsWith(ANALYZERS_BLOCKING + "LIBRARY-" + type.toString())) {
				// This branch changes the library rule in memory only and does not call
				// saveConfig. The reply reports the policy even when there is no application or no
				// rule for the type.
				ProtectionPolicy enable = ProtectionPolicy.valueOf(protection(path, type, true));
				Application application = ContextHolder.getApplication();
				if (application != null && application.getLibraryRule(type) != null) {
					application.getLibraryRule(type).setProtectionPolicy(enable);
				}
				return type.toString() + " protection:" + enable;
			} else if (path.startsWith(ANALYZERS_CMD + type.toString())) {
				String cmd = path.substring((ANALYZERS_CMD + type.toString()).length() + 1);
				// The command gets an empty parameter map. The analyzer returned for the type is
				// not null-checked here.
				getAnalyzer(type).command(cmd, Collections.<String, String>emptyMap());
				return "OK";
			}
		}
		for (VulnerabilityOriginType type : VulnerabilityOriginType.values()) {
			if (path.startsWith(INPUTS_ENABLE + type.toString())) {
				return inputsConfig(type, path.substring((INPUTS_ENABLE + type.toString()).length() + 1));
			}
		}
		if (path.startsWith("configuration/")) {
			return configuration(path);
		} else if (path.startsWith(ANALYZERS_HIDE)) {
			// "analyzers/hide/<type>/<hash>" splits into the type text and the hash text. The type
			// may be a type name or a lowercase name followed by a dot, as getType accepts.
			String[] propertyValue = path.substring(ANALYZERS_HIDE.length()).split("/");
			VulnerabilityType type = getType(propertyValue[0]);
			// An unknown type or a missing analyzer falls through to the final null.
			if (type != null && getAnalyzer(type) != null) {
				return ignoreVulnerability(configuration, propertyValue, type);
			}
		} else if (path.startsWith(CMD)) {
			String command = path.substring(CMD.length());
			if (command.startsWith("log/")) {
				logger.warn(decode(command.substring("log/".length())));
				return "OK";
			} else if (command.startsWith("logFile/")) {
				return org.velriren.ee.commons.app.Logger.fileToString();
			} else if (command.startsWith("configDir/")) {
				String file = command.substring("configDir/".length());
				// The name must be relative and free of ".." segments before it is resolved in the
				// configuration directory. Rejected names and read failures both reply "KO".
				if (!isRelativeWithoutParent(file)) {
					return "KO";
				}
				try (FileInputStream in = new FileInputStream(ConfigProperty.fileOnConfigDir(file))) {
					return IOUtils.toString(in);
				} catch (IOException e) {
					return "KO";
				}
			}
		}
		return null;
	}

	/**
	 * Returns false for a path that File considers absolute, that starts with a slash or
	 * backslash, or that has a segment exactly equal to "..". Segments are split on both
	 * separators. For example, "a/../b" is false, "a\\b.txt" is true, and "..a" is true.
	 */
	private static boolean isRelativeWithoutParent(String file) {
		if (new File(file).isAbsolute() || file.startsWith("/") || file.startsWith("\\")) {
			return false;
		}
		for (String segment : file.split("[/\\\\]")) {
			if (segment.equals("..")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Adds an IGNORE exclusion for the hash to the analyzer status and saves the config. It then
	 * drops matching entries from every DevtoolData held in the configuration. A missing or
	 * non-numeric hash throws before anything is changed.
	 */
	private String ignoreVulnerability(DevTool.Configuration configuration, String[] propertyValue, VulnerabilityType type) {
		AnalyzerStatus status = getAnalyzer(type).getStatus();
		Exclusion e = new Exclusion();
		e.setActionType(Exclusion.ActionType.IGNORE);
		long hash = Long.parseLong(propertyValue[1]);
		e.setHash(hash);
		status.addExclusionRule(e);
		cs().saveConfig();
		if (configuration.devToolData != null) {
			for (DevtoolData devtoolData : configuration.devToolData) {
				if (type == VulnerabilityType.DEPENDENCY) {
					ignoreHash(devtoolData.getVulnerableDependencies(), hash);
					// Dependency findings are kept both in each DevtoolData and in the shared map
					// from the static getServerDependencies, so both are pruned. The shared map is
					// pruned again on every pass of the loop.
					Map<String, List<VulnerableDependency>> dependencies = DevtoolData.getServerDependencies();
					for (List<VulnerableDependency> vdep : dependencies.values()) {
						ignoreHash(vdep, hash);
					}
				} else {
					devtoolData.removeVulnerabilities(hash);
				}
			}
		}
		return "reloadToolbar";
	}

	private String configuration(String path) {
		String[] propertyValue = path.substring("configuration/".length()).split("/");
		// "configuration/" alone splits to [""] and "configuration//" splits to an empty array,
		// because split drops trailing empty strings. Both reply "KO".
		if (propertyValue.length == 0 || (propertyValue.length == 1) && (propertyValue[0].length() == 0)) {
			return "KO";
		}
		if (propertyValue.length == 1) {
			// A bare name becomes a name with a null value: the analyzer property is removed, or
			// the configuration property is set to null. Segments after the second are ignored.
			propertyValue = new String[] { propertyValue[0], null };
		}
		if (getType(propertyValue[0]) != null) {
			return setAnalyzerProperty(propertyValue);
		} else {
			return setConfigurationProperty(propertyValue);
		}
	}

	private String protection(String path, VulnerabilityType type, boolean library) {
		return path.substring((ANALYZERS_BLOCKING + (library ? "LIBRARY-" : "") + type.toString()).length() + 1);
	}

	/**
	 * Removes entries through the iterator, so the collection can be changed while it is being
	 * walked. The collection must support remove.
	 */
	private void ignoreHash(Collection<? extends Vulnerability> vulnerabilities, long hash) {
		for (Iterator<? extends Vulnerability> iterator = vulnerabilities.iterator(); iterator.hasNext();) {
			Vulnerability vulnerability = iterator.next();
			if (vulnerability.getHash() == hash) {
				iterator.remove();
			}
		}
	}

	private VulnerabilityType getType(String property) {
		for (VulnerabilityType type : VulnerabilityType.valid()) {
			// Example: a property "<lowercase type>.x" maps to that type, so it is routed to
			// setAnalyzerProperty instead of the global configuration.
			if (property.equals(type.name()) || property.startsWith(type.name().toLowerCase() + ".")) {
				return type;
			}
		}
		return null;
	}

	/**
	 * Reads the analyzer's property map, changes it, writes it back and saves. The value is
	 * URL-decoded before it is stored, but the reply shows it as it was received.
	 */
	private String setAnalyzerProperty(String[] propertyValue) {
		AnalyzerStatus status = getAnalyzer(getType(propertyValue[0])).getStatus();
		Map<String, String> properties = status.getProperties();
		if (propertyValue[1] == null) {
			properties.remove(propertyValue[0]);
		} else {
			properties.put(propertyValue[0], decode(propertyValue[1]));
		}
		status.setProperties(properties);
		cs().saveConfig();
		return "Property " + propertyValue[0] + " set to " + propertyValue[1];
	}

	private String setConfigurationProperty(String[] propertyValue) {
		ConfigProperty property = ConfigProperty.fromPropertyName(propertyValue[0]);
		if (property == null) {
			// An unknown name is reported, and nothing is stored or saved.
			return "Unknown property not set";
		}
		// The value is applied with RUNTIME origin and is not URL-decoded. It is then persisted as
		// a single system-config entry. The reply tells whether a restart is needed, based on
		// isReloadable.
		property.setValue(propertyValue[1], ConfigProperty.From.RUNTIME);
		cs().saveSystemConfig(Collections.singletonMap(propertyValue[0], propertyValue[1]));
		return "Property " + propertyValue[0] + " set to " + propertyValue[1] + (property.isReloadable() ? ", NO restart needed" : ", restart needed");
	}

	private String analyzerConfig(VulnerabilityType type, boolean protection, String status) {
		AnalyzerStatus astatus = getAnalyzer(type).getStatus();
		String text;
		if (protection) {
			ProtectionPolicy policy = ProtectionPolicy.valueOf(status);
			astatus.setProtectionPolicy(policy);
			text = policy.name();
		} else {
			// Only "enable", in any case, turns detection ON. Any other text, such as "disable" or
			// "x", turns it OFF.
			boolean enabled = status.equalsIgnoreCase("enable");
			astatus.setDetectionPolicy(enabled ? DetectionPolicy.ON : DetectionPolicy.OFF);
			text = enabled ? "enabled" : "disabled";
		}
		astatus.setProperties(astatus.getProperties());
		cs().saveConfig();
		return type.toString() + (protection ? " protection:" : " ") + text;
	}

	private String inputsConfig(VulnerabilityOriginType type, String status) {
		// The status returned by Inputs.get is used without a null check. The same enable rule as
		// analyzerConfig applies.
		InputStatus astatus = Inputs.get(type);
		boolean enabled = status.equalsIgnoreCase("enable");
		astatus.setAppDetectionPolicy(enabled ? DetectionPolicy.ON : DetectionPolicy.OFF);
		String text = enabled ? "enabled" : "disabled";
		cs().saveConfig();
		return type.toString() + " " + text;
	}
}
