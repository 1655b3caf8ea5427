/*
 * Serves static devtool content. Paths starting with "help/" return vulnerability help for the
 * rest of the name through ResourcesUtils. Any other name is read as an HTML file under "static/"
 * through DevtoolUtils.
 */
package org.velriren.ee.devtool.endpoint;

import org.velriren.ee.commons.agent.services.DevTool;
import org.velriren.ee.devtool.DevtoolUtils;
import org.velriren.ee.resources.util.ResourcesUtils;

public class StaticEndpoint extends DevtoolEndpoint {
	public static final String STATIC_PATH = "static/";
	private static final String HELP = "help/";
	public static final String HELP_PATH = STATIC_PATH + HELP;

	public StaticEndpoint() {
		super(STATIC_PATH);
	}

	@Override
	public String doAccept(String htmlFileName, DevTool.Configuration configuration) {
		if (htmlFileName.startsWith(HELP)) {
			return ResourcesUtils.getVulnerabilitiesHelp(htmlFileName.substring(HELP.length()));
		} else {
			return DevtoolUtils.readHtmlFile(STATIC_PATH + htmlFileName);
		}
	}
}
