/*
 * Reads a verified license's key/value pairs once, in the constructor, into immutable limits and
 * feature flags. Features are split into a name or a key:value pair and compared by value
 * equality, so the status checks build a throwaway ProductFeature to test membership. The
 * application and server lists come from the server answer when one is given and from the license
 * otherwise. Every licensing query answers as unlicensed when no license is loaded.
 */
package org.velriren.ee.license;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import org.velriren.ee.license.product.impl.SignedLicense;

/**
 * The license in force: built from a verified {@link SignedLicense} (null when there is none, the
 * product then being unlicensed), the last server answer and this server's UUID.
 * <p>
 * License keys read: <code>holder</code>, <code>goodAfter</code>, <code>goodBefore</code>,
 * <code>offlineBefore</code> (epoch milliseconds; the last defaults to goodBefore),
 * <code>checkPeriod</code> (milliseconds), <code>maxApps</code>, <code>maxInstances</code> (-1 =
 * unlimited, 0 when absent), <code>apps</code> (licensed application names) and
 * <code>features</code>, all lists comma separated; a feature is a name (as
 * {@link LicensedFeatures}, <code>IAST</code> for detection, <code>RASP</code> for protection) or
 * <code>key:value</code>. The server answer's application names and server UUIDs, when present,
 * are the ones in use.
 */
public class ProductLicense {

	public enum LicenseStatus {
		ENABLED, DISABLED, UNLICENSED
	}

	private static final String DETECTION = "IAST";

	private static final String PROTECTION = "RASP";

	private final SignedLicense license;

	private final String serverUuid;

	private final Set<ProductFeature> features = new LinkedHashSet<ProductFeature>();

	private final Set<String> licensedAppNames;

	private final Set<String> servers;

	private final long goodAfter;

	private final long goodBefore;

	private final long offlineBefore;

	private final long checkPeriod;

	private final int appMax;

	private final int instanceMax;

	/**
	 * A null centralData means there is no remote answer, so the license's own apps and an empty
	 * server set are used. A non-numeric numeric key makes Long.parseLong throw
	 * NumberFormatException out of the constructor.
	 */
	public ProductLicense(SignedLicense license, CentralData centralData, String serverUuid) {
		this.license = license;
		this.serverUuid = serverUuid;
		for (String feature : list("features")) {
			int pos = feature.indexOf(':');
			// Splitting at the first colon keeps later colons in the value, so "limit:a:b" gives
			// the name "limit" and the value "a:b".
			features.add(pos < 0 ? new ProductFeature(feature, null) : new ProductFeature(feature.substring(0, pos), feature.substring(pos + 1)));
		}
		licensedAppNames = centralData != null ? centralData.getApps() : list("apps");
		servers = centralData != null ? centralData.getServers() : Collections.<String> emptySet();
		goodAfter = number("goodAfter", 0);
		goodBefore = number("goodBefore", 0);
		// goodBefore must already be set on the line above, because it is the default used here.
		offlineBefore = number("offlineBefore", goodBefore);
		checkPeriod = number("checkPeriod", 0);
		// The cast to int truncates values outside the int range.
		appMax = (int) number("maxApps", 0);
		instanceMax = (int) number("maxInstances", 0);
	}

	/**
	 * Items are trimmed and empty ones dropped, so "a, ,b," gives [a, b] in that order; a missing
	 * key or no license gives an empty set.
	 */
	private Set<String> list(String key) {
		Set<String> values = new LinkedHashSet<String>();
		String value = license == null ? null : license.get(key);
		if (value != null) {
			for (String item : value.split(",")) {
				if (item.trim().length() != 0) {
					values.add(item.trim());
				}
			}
		}
		return Collections.unmodifiableSet(values);
	}

	private long number(String key, long defaultValue) {
		String value = license == null ? null : license.get(key);
		// The value is not trimmed, so "5 " throws NumberFormatException, unlike the items of
		// list.
		return value == null ? defaultValue : Long.parseLong(value);
	}

	public boolean isLicenseLoaded() {
		return license != null;
	}

	public long getGoodAfterDate() {
		return goodAfter;
	}

	public long getGoodBeforeDate() {
		return goodBefore;
	}

	public long getCheckPeriod() {
		return checkPeriod;
	}

	public Set<ProductFeature> getFeatures() {
		return Collections.unmodifiableSet(features);
	}

	public boolean hasFeature(LicensedFeatures feature) {
		// A feature listed with a value, such as "ONLINE:x", does not match here, because equality
		// includes the value.
		return features.contains(new ProductFeature(feature.name(), null));
	}

	public LicenseStatus getDetectionStatus(String appName) {
		return status(DETECTION, isAppLicensed(appName));
	}

	public LicenseStatus getProtectionStatus() {
		// Servers in use are only those in the remote answer; without one the set is empty.
		return status(PROTECTION, isServerLicensed(serverUuid, servers.toArray(new String[0])));
	}

	private LicenseStatus status(String product, boolean licensed) {
		// The result is DISABLED only when a license is loaded but lacks the product as a plain
		// feature. With no license, licensed is false and the result is UNLICENSED.
		if (isLicenseLoaded() && !features.contains(new ProductFeature(product, null))) {
			return LicenseStatus.DISABLED;
		}
		return licensed ? LicenseStatus.ENABLED : LicenseStatus.UNLICENSED;
	}

	/**
	 * An application is licensed when it is in use under the license or a license is free for it
	 */
	public boolean isAppLicensed(String appName) {
		// -1 means unlimited. Otherwise a listed app passes, and an unlisted one passes while
		// fewer apps than the maximum are in use. With maxApps 3 and apps [a, b], "c" is licensed;
		// with [a, b, c] it is not. With maxApps absent (0), only listed apps pass.
		return isLicenseLoaded() && (appMax == -1 || licensedAppNames.contains(appName) || licensedAppNames.size() < appMax);
	}

	/**
	 * A server is licensed when it is in use under the license or a license is free for it
	 */
	public boolean isServerLicensed(String instanceServerUuid, String[] serversUuid) {
		// Same rule applied to the given UUID array: with maxInstances 2 and one server in use, a
		// new instance is licensed.
		return isLicenseLoaded() && (instanceMax == -1 || Arrays.asList(serversUuid).contains(instanceServerUuid) || serversUuid.length < instanceMax);
	}

	public int getFreeAppLicenses() {
		return free(appMax, licensedAppNames.size());
	}

	public int getFreeInstanceLicenses() {
		return free(instanceMax, servers.size());
	}

	private int free(int max, int used) {
		if (!isLicenseLoaded()) {
			return 0;
		}
		// For example, a maximum of 5 with 7 in use gives 0, not -2; -1 passes through to mean
		// unlimited.
		return max == -1 ? -1 : Math.max(0, max - used);
	}

	public int getAppMax() {
		return appMax;
	}

	/**
	 * @return the end of the license, null when there is none
	 */
	public Date getExpirationDate() {
		// 0, the default when goodBefore is absent, stands for no end.
		return goodBefore != 0 ? new Date(goodBefore) : null;
	}

	/**
	 * @return the end of working without the licensing server, the epoch when there is none
	 */
	public Date getExpirationDateOfflineMode() {
		return new Date(offlineBefore);
	}

	public String getHolder() {
		// Read from the license on each call rather than stored at construction.
		return license == null ? null : license.get("holder");
	}

	public Set<String> getLicensedAppNames() {
		return licensedAppNames;
	}

	/**
	 * A feature granted by the license: a name, or a key with its value
	 */
	public static class ProductFeature {

		private final String name;

		private final String value;

		ProductFeature(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public boolean isKeyValue() {
			return value != null;
		}

		public String getKey() {
			return name;
		}

		public String getValue() {
			return value;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof ProductFeature)) {
				return false;
			}
			ProductFeature other = (ProductFeature) o;
			// The values must be equal or both null, so a plain feature and a key:value feature
			// with the same name differ.
			return name.equals(other.name) && (value == null ? other.value == null : value.equals(other.value));
		}

		@Override
		public int hashCode() {
			// Consistent with equals: both fields feed the hash, and a null value counts as 0.
			return name.hashCode() * 31 + (value == null ? 0 : value.hashCode());
		}
	}
}
