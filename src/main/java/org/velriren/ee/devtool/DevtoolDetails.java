/*
 * Builds the details toolbar for one source-code vulnerability. The vulnerability's details text
 * is escaped for a double-quoted string literal and set as the "serialized" variable of the
 * DETAILS template. If there is no vulnerability, or its details are null or empty, a hint naming
 * the propagation-rate property is returned instead.
 */
package org.velriren.ee.devtool;

import java.util.UUID;

import org.velriren.ee.commons.HtmlUtils;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.threat.SourceCodeVulnerability;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class defines the Toolbar and Details view for each request
 *
 */
public class DevtoolDetails {
	/**
	 * May be null, in which case the toolbar falls back to the hint message.
	 */
	private final SourceCodeVulnerability vulnerability;
	private final UUID id;
	private static final Logger logger = LoggerFactory.getLogger("DevtoolDetails");

	/**
	 *
	 * @param vulnerability
	 *            The vulnerability whose details are shown
	 * @param id
	 *            The identifier
	 */
	public DevtoolDetails(SourceCodeVulnerability vulnerability, UUID id) {
		this.vulnerability = vulnerability;
		this.id = id;
	}

	/**
	 * Generate the toolbar
	 *
	 * @return The Toolbar html or a default message
	 */
	public String generateToolbar() {
		MiniTemplator templator = DevtoolUtils.templator(DevtoolUtils.DETAILS);
		String details = null;
		if (vulnerability != null) {
			details = vulnerability.getDetails();
		}

		if (details == null || details.length() == 0) {
			if (logger.isTraceEnabled()) {
				if (details == null) {
					logger.trace("DevtoolDetails. generateToolbar: details is null");
				} else if (details.isEmpty()) {
					logger.trace("DevtoolDetails. generateToolbar: details is empty");
				}
			}
			return "Activate propagation details with property -D"
					+ ConfigProperty.VULNERABILITY_PROPAGATION_RATE.getPropertyName()
					+ "=100. It could affect application performance so it should be used with caution";
		}

		// Backslashes must be doubled first; otherwise the backslashes added by the later
		// replacements would be doubled again, turning a newline into three backslashes and n
		// instead of one.
		details = details.replace("\\", "\\\\");
		details = details.replace("\"", "\\\"");
		details = details.replace("\b", "\\b");
		details = details.replace("\f", "\\f");
		details = details.replace("\n", "\\n");
		details = details.replace("\r", "\\r");
		details = details.replace("\t", "\\t");

		templator.setVariable("serialized", details);
		return templator.generateOutput();
	}

	/**
	 * Escapes HTML before swapping the markers, so only marked spans become bold: ":+-id-+:" gives
	 * "<b>id</b>".
	 */
	static String strong(String original) {
		return HtmlUtils.htmlEscape(original).replace(":+-", "<b>").replace("-+:", "</b>");
	}
}
