/*
 * Overrides a resolved app name from MANDATORY_APP_NAME. A value without ":" replaces every name.
 * Otherwise the value is read as semicolon-separated name:alias pairs: with
 * "App:shop;App2:billing", input "App2" gives "billing". Without a match or a setting, the input
 * is returned.
 */
package org.velriren.ee.commons.name;

import org.velriren.ee.commons.config.ConfigProperty;

public class MandatoryNameResolver {

	public static String resolveMandatoryName(String current) {
		if (ConfigProperty.MANDATORY_APP_NAME.isConfigured()) {
			String mandatory = ConfigProperty.MANDATORY_APP_NAME.getValue();
			if (!mandatory.contains(":")) {
				return mandatory;
			} else {
				// "com.mypackage.App:myappName2;com.mypackage.App2:myAppName3;com.mypackage.App3:myAppName4"
				String[] apps = mandatory.split(";");
				for (String app : apps) {
					String[] translation = app.split(":");
					if (translation[0].equals(current)) {
						return translation[1];
					}
				}
			}
		}
		return current;
	}

}
