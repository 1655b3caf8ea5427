/*
 * Base class for the devtool endpoints. Each subclass is built with a relative base path. accept
 * handles only request paths that start with a fixed prefix plus that path, strips them, and
 * passes the rest to doAccept. The class also holds shared helpers for URL-decoding, service
 * lookup through ServiceRegistryFactory, and rendering FreeMarker templates.
 */
package org.velriren.ee.devtool.endpoint;

import java.net.URLDecoder;
import java.util.Collections;
import java.util.Map;

import org.velriren.ee.commons.agent.services.ConfigurationService;
import org.velriren.ee.commons.agent.services.DevTool;
import org.velriren.ee.commons.agent.services.SensitiveDataService;
import org.velriren.ee.commons.analyzers.Analyzer;
import org.velriren.ee.commons.analyzers.Analyzers;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.devtool.FreeMarkerWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DevtoolEndpoint {
	/**
	 * realBasePath is the subclass path as given, for example "control/", and is used to name
	 * templates. basePath adds the fixed prefix and is matched against incoming paths.
	 */
	final String realBasePath;
	final String basePath;
	final FreeMarkerWriter writer;

	static final Logger logger = LoggerFactory.getLogger("DevtoolServlet");

	protected DevtoolEndpoint(String basePath) {
		this.realBasePath = basePath;
		this.basePath = "/hdiv-devtool/" + basePath;
		writer = new FreeMarkerWriter();
	}

	public String accept(String path, DevTool.Configuration configuration) {
		if (path.startsWith(basePath)) {
			try {
				// A null result means one of three things: no prefix match, no match in doAccept,
				// or an exception. Exceptions are logged at info level and not rethrown.
				return doAccept(path.substring(basePath.length()), configuration);
			} catch (Exception e) {
				logger.info("Error while accepting path:" + path + " in servlet:" + this, e);
				return null;
			}
		}
		return null;
	}

	/**
	 * @return null means no result for the specified path
	 */
	public abstract String doAccept(String path, DevTool.Configuration configuration);

	String decode(String value) {
		// This overload uses the platform default charset and also turns '+' into a space.
		return URLDecoder.decode(value);
	}

	protected static Analyzer getAnalyzer(VulnerabilityType type) {
		return ServiceRegistryFactory.get(Analyzers.class).getAnalyzer(type);
	}

	protected static final SensitiveDataService sds() {
		return ServiceRegistryFactory.get(SensitiveDataService.class);
	}

	protected ConfigurationService cs() {
		return ServiceRegistryFactory.get(ConfigurationService.class);
	}

	protected String simpleDump(String id, Object info) {
		return simpleDump(id, Collections.singletonMap(id, info));
	}

	protected String simpleDump(String id, Map<String, Object> info) {
		// The template name is realBasePath + id + ".ftlh". For example, "control/" with id "x"
		// gives "control/x.ftlh". The single-object overload wraps info in a map keyed by id.
		return writer.write(realBasePath + id + ".ftlh", info);
	}
}
