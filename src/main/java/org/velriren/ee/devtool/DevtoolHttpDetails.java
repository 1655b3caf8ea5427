package org.velriren.ee.devtool;

import java.util.UUID;

import org.velriren.ee.commons.app.HttpDetails;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class defines the Toolbar and HTTP Details view for each request
 *
 */
public class DevtoolHttpDetails {
	private final HttpDetails vulnerability;
	private final UUID id;
	/**
	 * This logs under the name "DevtoolDetails", so trace output of both classes shares one
	 * logger.
	 */
	private static final Logger logger = LoggerFactory.getLogger("DevtoolDetails");

	/**
	 *
	 * @param vulnerability
	 *            The HTTP details to show
	 * @param id
	 *            The identifier
	 */
	public DevtoolHttpDetails(HttpDetails vulnerability, UUID id) {
		this.vulnerability = vulnerability;
		this.id = id;
	}

	/**
	 * Generate the toolbar
	 *
	 * @return The Toolbar html or a default message
	 */
	public String generateToolbar() {
		MiniTemplator templator = DevtoolUtils.templator(DevtoolUtils.HTTP_DETAILS);
		String details = null;
		if (vulnerability != null) {
			details = vulnerability.getHttpDetails();
		}
		// A missing HttpDetails, null details and empty details all return this hint rather than
		// template output.
		if (details == null || details.length() == 0) {
			if (logger.isTraceEnabled()) {
				if (details == null) {
					logger.trace("DevtoolDetails. generateToolbar: details is null");
				} else if (details.isEmpty()) {
					logger.trace("DevtoolDetails. generateToolbar: details is empty");
				}
			}
			return "Activate LOG_HTTP_CALLS flag (-Dhdiv.log.http.calls=true). It could affect application performance so it should be used only for debugging purposes";

		}

		// Backslashes go first, because the later steps add backslashes that must not be doubled
		// again. The result fills the "serialized" template variable.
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
}
