package org.velriren.ee.commons.analyzers;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import java8.util.Objects;

import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.threat.VulnerabilityType;

public class Header {

	/**
	 * Type of header value
	 */
	public static enum HeaderValueType {

		/**
		 * String
		 */
		STRING,

		/**
		 * Integer
		 */
		INT,

		/**
		 * Date
		 */
		DATE

	}

	/**
	 * Evaluated once at class load. The Java platform also treats Spring-Redirect-URL as a
	 * location header.
	 */
	private static final Set<String> LOCATION_HEADERS = ConfigProperty.DEFAULT_PLATFORM
			.isEqualTo(VulnerabilityType.Platform.JAVA)
					? headers("Spring-Redirect-URL", "Location")
					: headers("Location");

	private final HeaderValueType valueType;
	private final String type;
	private String value;
	private long valueNumber;
	boolean modified;
	protected boolean isLocation;
	protected boolean isCookie;

	/**
	 * Leaves value null and both the location and cookie flags false, for subclasses to set.
	 */
	protected Header(final String type) {
		this.type = type;
		this.valueType = HeaderValueType.STRING;
	}

	public Header(final String type, final String value) {
		this.type = type;
		this.valueType = HeaderValueType.STRING;
		this.value = value;
		this.isLocation = isLocationHeader(type);
		this.isCookie = CookieUtil.isSetCookieHeader(type);
	}

	/**
	 * Numeric and date headers are never location or cookie headers, and their string value stays
	 * null.
	 */
	public Header(String type, long value, HeaderValueType valueType) {
		this.type = type;
		this.valueType = valueType;
		this.valueNumber = value;
		this.isCookie = false;
		this.isLocation = false;
	}

	/**
	 * @return the valueType
	 */
	public HeaderValueType getValueType() {
		return valueType;
	}

	/**
	 * @return Type of header.
	 */
	public String getType() {
		return type;
	}

	/**
	 * @return Value of header as a String object.
	 */
	public String getValue() {
		return this.value;
	}

	public long getValueNumber() {
		return valueNumber;
	}

	/**
	 * Sets the value of the header.
	 *
	 * @param value
	 *            value of the header.
	 */
	public void setValue(String value) {
		this.value = value;
		this.modified = true;
	}

	/**
	 * Sets the value of the header.
	 *
	 * @param value
	 *            value of the header.
	 */
	public void setValueIfChanges(String value) {
		// Null-safe comparison. Unlike setValue, this marks the header modified only on a real
		// change.
		if (!Objects.equals(value, this.value)) {
			this.value = value;
			this.modified = true;
		}
	}

	public boolean isModified() {
		return this.modified;
	}

	public boolean isLocation() {
		return this.isLocation;
	}

	public boolean isCookie() {
		return this.isCookie;
	}

	/**
	 * Checks whether received header name is a valid HDIV location header
	 *
	 * @param name
	 *            Name of HTTP header
	 * @return Returns true when its a location header
	 */
	public static boolean isLocationHeader(String name) {
		return LOCATION_HEADERS.contains(name);
	}

	/**
	 * Returns this header if it is a Cookie, parses the value if it is a Set-Cookie header, and
	 * otherwise returns null.
	 */
	public Cookie toCookie() {
		if (this instanceof Cookie) {
			return (Cookie) this;
		} else if (isCookie) {
			return new Cookie(this.value);
		}
		return null;
	}

	@Override
	public String toString() {
		return this.value;
	}

	public static Set<String> headers(final String ... values) {
		// Case-insensitive ordering, so "location" and "LOCATION" are both found.
		final TreeSet<String> headers = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		headers.addAll(Arrays.asList(values));
		return headers;
	}
}
