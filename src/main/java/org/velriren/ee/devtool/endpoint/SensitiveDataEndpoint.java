/*
 * Serves the sensitive-data part of the devtool. doAccept dispatches on the leading path segment
 * to handlers that read or change classifiers through the SensitiveDataService from sds(). The
 * handlers reply with hand-built JSON or semicolon-separated text. Most arguments are URL-decoded,
 * while updateClassifiers takes Base64-encoded JSON. Handlers that change state call
 * cs().saveConfig() afterwards. When no SensitiveDataService is registered, handlers reply "KO",
 * an empty string or an empty structure instead of calling it.
 */
package org.velriren.ee.devtool.endpoint;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.velriren.ee.commons.Base64;
import org.velriren.ee.commons.agent.services.DevTool;
import org.velriren.ee.commons.agent.services.sensitive.Classifier;
import org.velriren.ee.commons.agent.services.sensitive.DataSourceInfo;
import org.velriren.ee.commons.agent.services.sensitive.Permission;
import org.velriren.ee.commons.agent.services.sensitive.TrackingType;

public class SensitiveDataEndpoint extends DevtoolEndpoint {

	private static final String VALUE_CHECKER_TYPES = "valueCheckerTypes";

	public static final String SENSITIVE_PATH = "sensitive/";

	public SensitiveDataEndpoint() {
		super(SENSITIVE_PATH);
	}

	@Override
	public String doAccept(String path, DevTool.Configuration configuration) {
		// No prefix here starts another; "updateClassifiers/" does not start with "update/". So
		// the order of the checks does not change which handler runs.
		if (path.startsWith("details/")) {
			return details(path);
		} else if (path.startsWith("update/")) {
			return update(path);
		} else if (path.startsWith("classifications/")) {
			return classifications(path);
		} else if (path.startsWith("delete/")) {
			return delete(path);
		} else if (path.startsWith("toggle/")) {
			return toggle(path);
		} else if (path.startsWith("getEditInfo/")) {
			return getEditInfo(path);
		} else if (path.startsWith("updateClassifiers/")) {
			return updateClassifiers(path);
		} else if (path.startsWith("getValueCheckerTypes/")) {
			return getValueCheckerTypes(path);
		} else if (path.startsWith("getValueCheckerProperties/")) {
			return getValueCheckerProperties(path);
		} else if (path.startsWith("getValueCheckerTargets/")) {
			return getValueCheckerTargets(path);
		} else if (path.startsWith("getTransformationTypes/")) {
			return getTransformationTypes(path);
		} else if (path.startsWith("getTransformationProperties/")) {
			return getTransformationProperties(path);
		}
		return null;
	}

	private String getTransformationProperties(String path) {
		// The argument is decoded before it is split, so an encoded slash also separates fields. A
		// missing second field throws outside the try, and accept turns that into null.
		String subString = decode(path.substring("getTransformationProperties/".length()));
		String classifierName = subString.split("/")[0];
		String valueCheckerType = subString.split("/")[1];
		try {
			// Every sds() call looks the service up again in the registry.
			if (sds() != null) {
				return getProperties(sds().getTransformationProperties(classifierName, valueCheckerType));
			} else {
				return getProperties(Collections.<String, String>emptyMap());
			}
		} catch (Exception e) {
			logger.error("Error while getting tranformation properties", e);
			return null;
		}
	}

	private String getValueCheckerTargets(String path) {
		String subString = decode(path.substring("getValueCheckerTargets/".length()));
		String classifierName = subString.split("/")[0];
		String valueCheckerType = subString.split("/")[1];
		try {
			if (sds() != null) {
				return getValueCheckerTargets(classifierName, sds().getValueParserTargets(classifierName, valueCheckerType));
			} else {
				return getValueCheckerTargets(classifierName, Collections.<Classifier.Target>emptyList());
			}
		} catch (Exception e) {
			logger.error("Error while getting value checker targets", e);
			return null;
		}
	}

	private String getValueCheckerProperties(String path) {
		String subString = decode(path.substring("getValueCheckerProperties/".length()));
		String classifierName = subString.split("/")[0];
		String valueCheckerType = subString.split("/")[1];
		try {
			if (sds() != null) {
				// Passing true doubles backslashes in the values so they survive inside JSON
				// strings; for example, a\b becomes a\\b. Transformation properties are emitted
				// without this step.
				return getProperties(sds().getValueParserProperties(classifierName, valueCheckerType), true);
			} else {
				return getProperties(Collections.<String, String>emptyMap());
			}
		} catch (Exception e) {
			logger.error("Error while getting value checker properties", e);
			return null;
		}
	}

	private String getTransformationTypes(String path) {
		String classifierName = decode(path.substring("getTransformationTypes/".length()));
		if (sds() != null) {
			return getValues(classifierName, sds().getTransformationTypes(), "transformationTypes");
		} else {
			// With no service this replies with an empty string, while getValueCheckerTypes still
			// replies with JSON holding an empty list.
			return "";
		}
	}

	private String getValueCheckerTypes(String path) {
		String classifierName = decode(path.substring("getValueCheckerTypes/".length()));
		if (sds() != null) {
			return getValues(classifierName, sds().getValueParserTypes(), VALUE_CHECKER_TYPES);
		} else {
			return getValues(classifierName, Collections.<String>emptyList(), VALUE_CHECKER_TYPES);
		}
	}

	private String updateClassifiers(String path) {
		// The segment is Base64 of a JSON object whose "Classifier" entry names the classifier to
		// update. The whole map is passed to updateClassifier. Bytes and text use the default
		// charset.
		String json = new String(Base64.decodeBase64(path.substring("updateClassifiers/".length()).getBytes()));
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			map = new ObjectMapper().readValue(json, new TypeReference<Map<String, Object>>() {});
			String name = (String) map.get("Classifier");
			if (sds() != null) {
				sds().updateClassifier(name, map);
				cs().saveConfig();
			}
		} catch (IOException e) {
			// A parse failure is only logged, and the reply is still "OK.". A non-string
			// "Classifier" value throws ClassCastException, which escapes to accept.
			logger.error("Error updating clasiffiers", e);
		}
		return "OK.";
	}

	/**
	 * Builds one JSON object with a flag per permission, a flag per tracking type, and a roles
	 * string. With no service the reply is empty. With no classifier every permission is "true",
	 * every tracking flag is "false", and roles is empty.
	 */
	private String getEditInfo(String path) {
		String classifierName = decode(path.substring("getEditInfo/".length()));

		StringBuilder sb = new StringBuilder(256);
		if (sds() != null) {
			Classifier cl = sds().getClassifier(classifierName);
			sb.append("{");
			fillPermissions(sb, cl);
			fillTracking(sb, cl);
			sb.append(',');
			String roles = cl != null ? cl.getRoles().toString() : "[]";
			// The roles collection text "[a, b]" has its outer brackets cut off, giving "a, b".
			sb.append("\r\n  \"").append("roles").append("\": \"").append(roles.substring(1, roles.length() - 1)).append('"');
			sb.append("\r\n}");
		}
		return sb.toString();
	}

	private String toggle(String path) {
		String classifierName = decode(path.substring("toggle/".length()));
		if (sds() != null) {
			// The reply reports the state returned by the toggle, not the state it had before.
			boolean enabled = sds().toggleClassifier(classifierName);
			cs().saveConfig();
			return "OK. " + classifierName + " " + (enabled ? "enabled" : "disabled");
		} else {
			return "KO";
		}
	}

	private String delete(String path) {
		String classifierName = decode(path.substring("delete/".length()));
		if (sds() != null) {
			sds().removeClassifier(classifierName);
			cs().saveConfig();
			return "OK. Deleted " + classifierName;
		} else {
			return "KO";
		}
	}

	private String classifications(String path) {
		String data = decode(path.substring("classifications/".length()));
		StringBuilder sb = new StringBuilder("[");
		if (sds() != null) {
			List<Classifier> classifiers = sds().getClassifications(data);
			for (int i = 0; i < classifiers.size(); i++) {
				if (i > 0) {
					sb.append(',');
				}
				Classifier classifier = classifiers.get(i);
				// Each classifier becomes { "id":"...","enabled":true|false }. Without a service
				// the result is "[]".
				sb.append("{ \"id\":\"").append(classifier.getId()).append("\",\"enabled\":").append(classifier.isEnabled()).append(" }");
			}
		}
		sb.append("]");
		return sb.toString();
	}

	private String update(String path) {
		String data = path.substring("update/".length());
		// The decoded data must hold at least four ';'-separated fields. The first three are
		// joined with dots as the key and the fourth is the value: "a;b;c;X" calls
		// updateClassification("a.b.c", "X"). Fewer fields throw, and the reply becomes "KO " plus
		// the message.
		String[] parsed = decode(data).split(";");
		if (sds() != null) {
			try {
				sds().updateClassification(parsed[0] + "." + parsed[1] + "." + parsed[2], parsed[3]);
				cs().saveConfig();
				return "OK";
			} catch (Exception e) {
				return "KO " + e.getMessage();
			}
		} else {
			return "KO";
		}
	}

	private String details(String path) {
		String value = decode(path.substring("details/".length()));
		try {
			StringBuilder sb = new StringBuilder();
			if (sds() != null) {
				Collection<DataSourceInfo> tables = sds().getDataSource(value);
				int index = 1;
				for (DataSourceInfo data : tables) {
					if (sb.length() != 0) {
						sb.append('\n');
					}
					// Each line is index;id with dots turned into ';';value;classifiers. For
					// example, id "s.t.c" with value "v" and classifiers x and y gives
					// "1;s;t;c;v;x,y". The index starts at 1, and lines are joined with '\n'.
					sb.append(index++).append(';').append(data.getId().replace('.', ';')).append(";").append(value).append(";");
					Set<String> classifiers = data.getClassifiers();
					boolean first = true;
					for (String string : classifiers) {
						if (!first) {
							sb.append(',');
						}
						sb.append(string);
						first = false;
					}
				}
			}
			return sb.toString();
		} catch (Exception e) {
			return "KO " + e.getMessage();
		}
	}

	/**
	 * Lists the values under the key given by name, then sets "active" to the type name of the
	 * classifier's current parser or transformation. Which of the two is used depends on name.
	 * "active" is "No" when there is no classifier or nothing is set.
	 */
	private String getValues(String classifierName, List<String> values, String name) {
		Classifier cl = sds() != null ? sds().getClassifier(classifierName) : null;
		List<String> valueCheckers = values;
		StringBuilder sb = new StringBuilder();
		sb.append("{\r\n  \"" + name + "\": [");
		boolean first = true;
		for (String string : valueCheckers) {
			if (!first) {
				sb.append(',');
			}
			first = false;
			sb.append("\r\n    \"").append(string).append('"');
		}
		sb.append("\r\n  ],\r\n  \"active\":\"");
		if (name.equals(VALUE_CHECKER_TYPES) && cl != null && cl.getValueParser() != null) {
			sb.append(sds().getType("Predicate", cl.getValueParser().getClass()));
		} else if (name.equals("transformationTypes") && cl != null && cl.getTransformation() != null) {
			sb.append(sds().getType("Transformation", cl.getTransformation().getClass()));
		} else {
			sb.append("No");
		}
		sb.append("\"\r\n}");
		return sb.toString();
	}

	private String getValueCheckerTargets(String classifierName, List<Classifier.Target> values) {
		Classifier classifier = sds() != null ? sds().getClassifier(classifierName) : null;
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < values.size(); i++) {
			if (i > 0) {
				sb.append(",");
			}
			Classifier.Target target = values.get(i);
			// Uses identity comparison, so only the exact instance returned by getTarget is marked
			// as selected.
			boolean selected = classifier != null && target == classifier.getTarget();
			sb.append("{ \"value\": \"").append(target.value).append("\", \"description\": \"").append(target.description).append("\", \"selected\": ").append(selected).append("}");
		}
		sb.append("]");
		return sb.toString();
	}

	private String getProperties(Map<String, String> properties) {
		return getProperties(properties, false);
	}

	private String getProperties(Map<String, String> properties, boolean single2DoubleBackSlash) {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("{");
			boolean first = true;
			for (Map.Entry<String, String> type : properties.entrySet()) {
				if (!first) {
					sb.append(",");
				}
				first = false;
				// Null values are written as empty strings.
				sb.append("\r\n  \"").append(type.getKey()).append("\": \"").append(type.getValue() != null ? (single2DoubleBackSlash? type.getValue().replace("\\", "\\\\") : type.getValue()) : "").append("\"");
			}
			sb.append("\r\n}");
			return sb.toString();
		} catch (Exception e) {
			logger.error("Error while getting properties", e);
			return null;
		}
	}

	private void fillPermissions(StringBuilder sb, Classifier cl) {
		boolean first = true;
		for (Permission permission : Permission.values()) {
			if (!first) {
				sb.append(',');
			}
			first = false;
			// Each flag is written as a quoted "true" or "false". With no classifier every
			// permission counts as granted.
			sb.append("\r\n  \"").append(permission.getPermissionName()).append("\": \"").append(cl == null || cl.hasPermission(permission)).append('"');
		}
	}

	private void fillTracking(StringBuilder sb, Classifier cl) {
		for (TrackingType tracking : TrackingType.values()) {
			// Every entry starts with a comma, because the entries follow the permission entries
			// in the same object.
			sb.append(',');
			sb.append("\r\n  \"").append(tracking.getTrackingName()).append("\": \"").append(cl != null && cl.hasTrackingType(tracking)).append('"');
		}
	}
}
