package com.prirarex.vulnchecker.collectors;

import com.prirarex.vulnchecker.beans.ConsoleConnectionDetails;
import com.prirarex.vulnchecker.beans.VulnerabilityCheckConfiguration;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.velriren.ee.commons.client.ConsoleClient;
import org.velriren.ee.commons.client.Vulnerabilities;

/**
 * Implementacion de Collector que obtiene los vulnerabilites mediante una llamada a la consola HDIV.
 */
public class ConsoleCollector extends HdivCollector {

	ConsoleClient client;

	/**
	 * Construction fails fast if no application name, token or url is configured. It also fails if
	 * any configured application is not registered in the console, so findAll only runs against
	 * known apps.
	 */
	public ConsoleCollector(VulnerabilityCheckConfiguration config, ConsoleConnectionDetails profile) {
		super(config);

		if (config.getApplicationNames() == null || config.getApplicationNames().length == 0) {
			throw new RuntimeException("An application name must be configured to check for vulnerabilities.");
		}
		if (profile.getToken() == null) {
			throw new RuntimeException("An token must be configured to check for vulnerabilities.");
		}
		if (profile.getUrl() == null) {
			throw new RuntimeException("A url must be configured to check for vulnerabilities.");
		}
		client = new ConsoleClient(profile.getUrl(), profile.getToken(), null);
		try{
			// Fixed 5000 ms pause before the first console query. An interruption is only logged
			// and construction carries on.
			Thread.sleep(5000);//Espera antes de consultar la consola
		}catch (Exception e) {
			log.error("Error in ConsoleCollector ",e);
		}

		checkApplicationsExists();

	}

	@Override
	public Vulnerabilities findAll(PrintStream out) {
		try {
			out.println("[Hdiv] - Calling hdiv console....");
			out.println("[Hdiv] - Date from parameter " + config.getBuildInit());
			out.println("[Hdiv] - Date to parameter " + config.getBuildEnd());
			out.println("[Hdiv] - App version parameter " + config.getApplicationVersion());
			out.println("[Hdiv] - App name parameter " + Arrays.toString(config.getApplicationNames()));
			String[] appNames = config.getApplicationNames();
			Vulnerabilities vulnerablities = new Vulnerabilities();

			// One console request per configured application. Each app's results are appended to a
			// single Vulnerabilities, so entries repeated across apps are kept.
			for (int i=0; i<appNames.length; i++){
				client.setApplication(appNames[i]);
				Vulnerabilities vulnerablitiesForApp = client.findAll(ConsoleClient.ConsoleVulnerabilityFilter.createFilter(config.getBuildInit(), config.getBuildEnd(), config.getApplicationVersion()));
				vulnerablities.getAttacks().addAll(vulnerablitiesForApp.getAttacks());
				vulnerablities.getDependencies().addAll(vulnerablitiesForApp.getDependencies());
				vulnerablities.getVulnerabilities().addAll(vulnerablitiesForApp.getVulnerabilities());
				log.info("Hdiv console response processed successfully for app name [{}]", appNames[i]);
			}

			return vulnerablities;
		} catch (Exception e) {
			log.error("Error request to console", e);
			// A failure in any app discards the results already gathered. Only the message is
			// rethrown; the full cause is logged above.
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Throws if the console lists no applications at all. Names are matched exactly against the
	 * console list.
	 */
	private void checkApplicationsExists() {
		List<String> consoleApps = client.getApplications();
		if (consoleApps == null || consoleApps.isEmpty()) {
			throw new RuntimeException("Console connection failed or there is not apps registered");
		}

		for (String appName: config.getApplicationNames()){
			if (!consoleApps.contains(appName)) {
				throw new RuntimeException("Application "+ appName +" is not registered in the console.");
			}
		}
	}
}
