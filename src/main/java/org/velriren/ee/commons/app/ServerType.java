package org.velriren.ee.commons.app;

import java.util.Arrays;
import java.util.List;

/**
 * Identifies Servers with its kind of {@link Application} objects.
 */
public enum ServerType {

	/**
	 * Jetty
	 */
	JETTY("Jetty"),
	/**
	 * Tomcat 6
	 */
	TOMCAT6("Tomcat 6"),
	/**
	 * Tomcat 7
	 */
	TOMCAT7("Tomcat 7"),
	/**
	 * Tomcat 8 or newer
	 */
	TOMCAT8("Tomcat 8+"),
	/**
	 * Tomcat 10, uses Jakarta NS
	 */
	TOMCAT10("Tomcat 10"),
	/**
	 * Websphere
	 */
	WEBSPHERE("Websphere"),

	/**
	 * Weblogic
	 */
	WEBLOGIC("Weblogic"),

	/**
	 * Undertow
	 */
	UNDERTOW("Undertow"),


	/**
	 * JRun
	 */
	JRUN("JRun"),

	/**
	 * Websphere Liberty
	 */
	WEBSPHERE_LIBERTY("Websphere Liberty"),

	/**
	 * Vert.x
	 */
	VERTX("Vert.x"),

	/**
	 * JBoss
	 */
	JBOSS("JBoss"),

    /**
      * forced
     */
    FORCED("forced")
	;

	private String displayName;
	ServerType(final String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public static enum Filter {
		/**
		 * Uses javax.servlet.Filter
		 */
		JAVAX_SERVLET,
		/**
		 * Uses jakarta.servlet.Filter
		 */
		JAKARTA_SERVLET,
		/**
		 * Vert.x
		 */
		VERTX,
		/**
		 * Uses an special implementation
		 */
		SPECIAL;
	}

	/**
	 * Fixed-size list with a single element.
	 */
	public List<Filter> getFilterTypes() {
		return Arrays.asList(getFilter());
	}

	/**
	 * Only VERTX and TOMCAT10 differ; every other type, including JBOSS and FORCED, uses javax.
	 */
	private Filter getFilter() {
		switch (this) {
		case VERTX:
			return Filter.VERTX;
		case TOMCAT10:
			return Filter.JAKARTA_SERVLET;
		default:
			return Filter.JAVAX_SERVLET;
		}
	}

	/**
	 * If an instance of this type can be replaced/upgraded with the specified
	 * type.
	 *
	 * @param type
	 *            potential replacement type.
	 * @return true if this type could be replaced with the given one
	 */
	public boolean couldChange(final ServerType type) {
		// Tomcat 6–8 and Undertow may become JBOSS, but JBOSS never changes back. WebSphere and
		// Liberty can replace each other. All other types never change.
		switch (this) {
		case TOMCAT6:
		case TOMCAT7:
		case TOMCAT8:
		case UNDERTOW:
			return type == ServerType.JBOSS;
		case WEBSPHERE:
			return type == ServerType.WEBSPHERE_LIBERTY;
		case WEBSPHERE_LIBERTY:
			return type == ServerType.WEBSPHERE;
		default:
			return false;
		}
	}

}
