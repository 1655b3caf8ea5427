/*
 * Builds and summarizes classifier settings. updateClassifier copies flags, roles and target from
 * a string-keyed map onto a ClassifierAdapter, and builds the value parser and the transformation
 * by reflection. checkValue takes a class name from a nested map, createInstance resolves that
 * name in the package of a default object plus a type suffix, and GenericFactory fills in the
 * properties; any failure keeps the default. getInfo turns classifiers and sensitivity records
 * into display rows. The two type lists hold the short names that this resolution expects.
 */
package org.velriren.ee.commons.agent.services.sensitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.velriren.ee.commons.agent.services.ClassifierAdapter;
import org.velriren.ee.commons.agent.services.sensitive.utils.BlockingTransformation;
import org.velriren.ee.commons.agent.services.sensitive.utils.CreditCardPredicate;
import org.velriren.ee.commons.agent.services.sensitive.utils.CryptoTransformation;
import org.velriren.ee.commons.agent.services.sensitive.utils.GenericFactory;
import org.velriren.ee.commons.agent.services.sensitive.utils.NoPredicate;
import org.velriren.ee.commons.agent.services.sensitive.utils.NoTransformation;
import org.velriren.ee.commons.agent.services.sensitive.utils.ObfuscationTransformation;
import org.velriren.ee.commons.agent.services.sensitive.utils.PseudomizationTransformation;
import org.velriren.ee.commons.agent.services.sensitive.utils.RegexPredicate;
import org.velriren.ee.commons.function.Predicate;

public class SensitiveUtils
{
	public static final List<String> TRANFORMATION_TYPES = getTypes("Transformation", NoTransformation.class,
			ObfuscationTransformation.class, CryptoTransformation.class, PseudomizationTransformation.class,
			BlockingTransformation.class);

	/**
	 * Gives No, Regex and CreditCard, in that order.
	 */
	public static final List<String> VALUE_PARSER_TYPES = getTypes("Predicate", NoPredicate.class, RegexPredicate.class,
			CreditCardPredicate.class);

	/**
	 * Keeps the argument order, and the result has one entry per class.
	 */
	public static List<String> getTypes(String suffix, Class<?> ... classes) {
		List<String> names = new ArrayList<>(classes.length);
		for (Class<?> clazz : classes) {
			names.add(getType(suffix, clazz));
		}
		return names;
	}

	/**
	 * Only the suffix length is used, not its text, so RegexPredicate with the suffix "Predicate"
	 * cuts nine characters and gives Regex.
	 */
	public static String getType(String suffix, Class<?> clazz) {
		return clazz.getSimpleName().substring(0, clazz.getSimpleName().length() - suffix.length());
	}

	/**
	 * A null name or "No" returns the default without any reflection. Otherwise any exception,
	 * such as an unknown class or a bad property, is printed and the default is returned, so
	 * callers never see an error.
	 */
	@SuppressWarnings("unchecked") public static <T, P extends T> T createInstance(P defaultValue, String type, String name,
			Map<String, String> properties) {
		if (name == null || name.equals("No")) {
				return defaultValue;
		}
		try {
			// E.g. the default NoPredicate, the name Regex and the type Predicate resolve to
			// RegexPredicate in the utils package.
			Class clazz = getName(defaultValue.getClass(), name, type);
			return (T) GenericFactory.setProperties(clazz, properties);
		} catch (Exception e) {
			e.printStackTrace();
			return defaultValue;
		}
	}

	/**
	 * The class name is the package of base, a dot, the name and the suffix.
	 * ClassNotFoundException is thrown when that class does not exist.
	 */
	public static Class getName(Class base, String name, String suffix) throws ClassNotFoundException {
		String packageName = base.getPackage().getName();
		return Class.forName(packageName + "." + name + suffix);
	}

	public static Classifier updateClassifier(ClassifierAdapter cl, Map<String, Object> properties) {
		// Changes cl in place and returns it. The classifier stays enabled unless the entry is
		// exactly the string "false", so a missing key leaves it enabled.
		cl.setEnabled(!"false".equals(properties.get("enabled")));

		for (Permission permission : Permission.values()) {
			// Every permission is reset on each call. The value under P_<name> turns it on only
			// when it equals "true" ignoring case, and a missing key clears it. A value that is
			// not a String throws ClassCastException.
			cl.setPermission(permission, Boolean.valueOf((String) properties.get(permission.getPermissionName())));
		}
		for (TrackingType tracking : TrackingType.values()) {
			// Same rule for tracking types, under keys such as T_SUMMARY_PER_USER.
			cl.setTrackingType(tracking, Boolean.valueOf((String) properties.get(tracking.getTrackingName())));
		}
		// valueChecker is a nested map holding a name and its properties. Without it, the
		// NoPredicate default is kept.
		cl.setValueParser((Predicate<String>) checkValue(new NoPredicate(), "Predicate", "valueChecker", properties));
		// A missing or unknown target becomes VALUES.
		cl.setTarget(Classifier.Target.parse((String) properties.get("target")));

		// Same nested-map scheme as the value parser, under "transformation", with
		// NoTransformation as the default.
		cl.setTransformation((Transformation)  checkValue(new NoTransformation(), "Transformation", "transformation", properties));

		List<String> roles = new ArrayList<>();
		// Any value type is read through toString and split on commas. Entries are trimmed and
		// blanks dropped, so " admin, ,audit" gives [admin, audit].
		String[] parsed = properties.get("roles") == null ? new String[0] : properties.get("roles").toString().split(",");
		for (String role : parsed) {
			role = role.trim();
			if (role.length() > 0) {
				roles.add(role);
			}
		}
		cl.setRoles(roles);

		// A missing or empty application name becomes the label "All applications"; an existing
		// name is kept.
		if (cl.getApplicationName() == null || cl.getApplicationName().isEmpty()) {
			cl.setApplicationName("All applications");
		}

		return cl;
	}

	/**
	 * Without the nested map, the name becomes "No" and createInstance returns the default at
	 * once. A nested map without a name gives null, which also keeps the default. A missing
	 * properties entry is passed on as null.
	 */
	static Object checkValue(Object defaultValue, String type, String property, Map<String, Object> properties) {
		@SuppressWarnings("unchecked") Map<String, Object> valueChecker = (Map<String, Object>) properties.get(property);
		String name = valueChecker == null ? "No" : (String) valueChecker.get("name");
		@SuppressWarnings("unchecked") Map<String, String> oproperties =
				valueChecker == null ? Collections.<String, String>emptyMap() : (Map<String, String>) valueChecker.get("properties");

		return createInstance(defaultValue, type, name, oproperties);
	}

	public static List<SensitivityInfoDTO> getInfo(List<Classifier> cls, Set<SensitivityInfo> sensitivityInfo) {
		List<SensitivityInfoDTO> info = new ArrayList<>();
		for (Classifier classifier : cls) {
			// Adds one row per classifier whose value parser is set and is not NoPredicate, with
			// the table label [ALL]. The roles show as the list text, or [ALL] when the list is
			// empty.
			if (classifier.getValueParser() != null && classifier.getValueParser().getClass() != NoPredicate.class) {
				info.add(new SensitivityInfoDTO("[ALL]", classifier.getId(), classifier.getRoles().isEmpty() ? "[ALL]" : classifier.getRoles().toString()));
			}
		}
		if (sensitivityInfo != null) {
			// Then adds one row per sensitivity record, which joins the ids and roles of its
			// classifiers.
			for (SensitivityInfo sinfo : sensitivityInfo) {
				List<Classifier> classifiers = new ArrayList<>();
				for (String classifier : sinfo.getClassifiers()) {
					// NO_CLASSIFIER and unknown ids both map to null, and the nulls stay in the
					// list.
					classifiers.add(getClassifier(classifier, cls));
				}

				StringBuilder cl = new StringBuilder();
				StringBuilder rl = new StringBuilder();
				for (Classifier classifier : classifiers) {
					// The separator depends only on the classifier text written so far. A null
					// classifier writes nothing, so [NO_CLASSIFIER, A] gives "A", while [A,
					// NO_CLASSIFIER] gives "A, " and roles "[ALL], ".
					if (cl.length() != 0) {
						cl.append(", ");
						rl.append(", ");
					}
					if (classifier != null) {
						cl.append(classifier.getId());
						if (classifier.getRoles().isEmpty()) {
							rl.append("[ALL]");
						} else {
							rl.append(classifier.getRoles().toString());
						}
					}
				}

				// The record id is read as a field and shown in upper case.
				info.add(new SensitivityInfoDTO(sinfo.id.toUpperCase(), cl.toString(), rl.toString()));
			}
		}
		return info;
	}

	/**
	 * Linear search by exact id. If ids repeat, the first match wins, and a missing id gives null.
	 */
	public static Classifier getClassifier(String id, List<Classifier> classifiers) {
		if ("NO_CLASSIFIER".equals(id)) {
			return null;
		}
		for (Classifier classifier : classifiers) {
			if (classifier.getId().equals(id)) {
				return classifier;
			}
		}
		return null;
	}
}
