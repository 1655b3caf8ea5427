/*
 * Per-application state held by the Applications registry. Identity is the name alone: equals
 * compares names, and hashCode is cached when setName runs. getRule builds rules lazily that read
 * and write the analyzer's per-application policies, so rule changes land in the analyzer status
 * and not in this object. The error page is changed through the shared ERROR_PAGES config, and the
 * field is refreshed only via setInternalErrorPage.
 */
package org.velriren.ee.commons.app;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.velriren.ee.commons.ClassLoaderUtils;
import org.velriren.ee.commons.analyzers.Analyzer;
import org.velriren.ee.commons.analyzers.Analyzers;
import org.velriren.ee.commons.analyzers.DetectionPolicy;
import org.velriren.ee.commons.analyzers.ProtectionPolicy;
import org.velriren.ee.commons.analyzers.http.ToolbarHandler;
import org.velriren.ee.commons.app.services.InfoPipeline;
import org.velriren.ee.commons.pipeline.CounterInfoPipeline;
import org.velriren.ee.commons.pipeline.InfoPipelineContainer;
import org.velriren.ee.commons.threat.Artifact;
import org.velriren.ee.commons.threat.VulnerabilityType;
import org.slf4j.LoggerFactory;

public class ApplicationImpl implements Application {

	String name;
	ClassLoader classLoader;
	private String webXml;
	private String resolvedPath;
	private String errorPage;
	/**
	 * Stays NO_INFO_PIPELINE until subscribe runs.
	 */
	private InfoPipeline handler = NO_INFO_PIPELINE;
	private boolean stopped = false;
	private final Map<VulnerabilityType, Rule> libraryRules = new HashMap<VulnerabilityType, Rule>();
	private final Map<VulnerabilityType, Rule> rules = new HashMap<VulnerabilityType, Rule>();
	private Artifact artifact;
	private String localConfig;
	private String contextPath;
	private boolean filtered = true;
	private ToolbarHandler toolbar;
	private boolean locks = true;
	public volatile int numTotalVulnerabilities = 0;
	public volatile int numTotalAttacks = 0;
	/**
	 * Cached by setName. An instance that was never named hashes to 0, so setName should run
	 * before the object goes into hashed collections.
	 */
	private int hashCode;
	volatile int numTotalVulnerableLibraries = 0;

	@Override
	public void subscribe(List<InfoPipeline> pipelines) {
		try {
			pipelines.add(new CounterInfoPipeline(this));
		} catch (Exception ex) {
			// ignore
		}
		handler = new InfoPipelineContainer(pipelines);
	}

	@Override
	public InfoPipeline getInfoPipeline() {
		return handler;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
		// name must be non-null here, or this throws NullPointerException.
		hashCode = name.hashCode();
	}

	@Override
	public ClassLoader getClassLoader() {
		return classLoader;
	}

	@Override
	public void setArtifact(Artifact artifact) {
		this.artifact = artifact;
	}

	@Override
	public Artifact getArtifact() {
		return artifact;
	}

	@Override
	public void setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	@Override
	public boolean affectedBy(ClassLoader loader) {
		// Matches in three cases: isParentOrSelf holds with this app's loader first, the loader's
		// class is the JBoss modules loader (compared by name), or isAppLoader holds with the
		// arguments swapped.
		return ClassLoaderUtils.isParentOrSelf(classLoader, loader)
				|| loader.getClass().getName().equals("org.jboss.modules.ModuleClassLoader")
				|| isAppLoader(loader);
	}

	@Override
	public boolean isAppLoader(ClassLoader loader) {
		try {
			return ClassLoaderUtils.isParentOrSelf(loader, classLoader);
		} catch (ClassCircularityError e) {
			return false;
		}
	}

	@Override
	public void setWebXml(String webxml) {
		this.webXml = webxml;
	}

	@Override
	public String getWebXml() {
		return webXml;
	}

	@Override
	public void setResolvedPath(String resolvedPath) {
		this.resolvedPath = resolvedPath;
	}

	@Override
	public String getResolvedPath() {
		return resolvedPath;
	}

	@Override
	public boolean isStopped() {
		return stopped;
	}

	public void setStopped(boolean stoppped) {
		this.stopped = stoppped;
	}

	@Override
	public String getErrorPage() {
		return errorPage;
	}

	@Override
	public void setErrorPage(String errorPage) {
		// Does not set the field directly. It rewrites ERROR_PAGES, and the field changes when
		// errorPagesUpdater calls setInternalErrorPage.
		Applications.setErrorPage(this, errorPage);
	}

	void setInternalErrorPage(String errorPage) {
		this.errorPage = errorPage;
	}

	@Override
	public String getLocalConfig() {
		return localConfig;
	}

	@Override
	public void setLocalConfig(String localConfig) {
		this.localConfig = localConfig;
	}

	@Override
	public void setLibraryRule(VulnerabilityType type, Rule rule) {
		// Wrapped before storing, so callers never get back the exact rule they passed in.
		libraryRules.put(type, new ObsoleteRule(rule));
	}

	@Override
	@Deprecated
	public void setRule(VulnerabilityType type, Rule rule) {
		setLibraryRule(type, rule);
	}

	@Override
	public Rule getLibraryRule(VulnerabilityType type) {
		return libraryRules.get(type);
	}

	@Override
	public Rule getRule(VulnerabilityType type) {
		// Results are cached per type, including the NO_RULE case, so the analyzer lookup runs at
		// most once per type.
		Rule rule = rules.get(type);
		if (rule == null) {
			Analyzers an = ServiceRegistryFactory.get(Analyzers.class);
			final Analyzer analyzer = an != null ? an.getAnalyzer(type) : null;
			if (analyzer != null) {
				// Holds no state of its own. For example, setEnabled(false) becomes
				// setDetectionPolicy(OFF), which calls setAppDetectionPolicy(this app, OFF) on the
				// analyzer status.
				rule = new AbstractRule() {
					@Override
					public void setDetectionPolicy(DetectionPolicy enabled) {
						analyzer.getStatus().setAppDetectionPolicy(
								ApplicationImpl.this, enabled);
					}

					@Override
					public DetectionPolicy getDetectionPolicy() {
						return analyzer.getStatus().getAppDetectionPolicy(
								ApplicationImpl.this);
					}

					@Override
					public void setProtectionPolicy(ProtectionPolicy policy) {
						analyzer.getStatus().setAppProtectionPolicy(
								ApplicationImpl.this, policy);
					}

					@Override
					public ProtectionPolicy getProtectionPolicy() {
						return analyzer.getStatus().getAppProtectionPolicy(
								ApplicationImpl.this);
					}
				};
				rules.put(type, rule);
			} else {
				// Disable retrievals for non-existing analyzer
				rules.put(type, Rule.NO_RULE);
				rule = Rule.NO_RULE;
			}
		}
		return rule;
	}

	@Override
	public String getContextPath() {
		return contextPath;
	}

	@Override
	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	@Override
	public void logVulnerabilityInfo(String vulnerabilityType, SecurityInfo info) {
		try {
			// An unknown name throws IllegalArgumentException, which is caught and logged as a
			// warning; nothing is logged to a type logger.
			VulnerabilityType type = VulnerabilityType.valueOf(vulnerabilityType);
			type.getLogger().info(name + " " + info);
		} catch (IllegalArgumentException e) {
			LoggerFactory.getLogger(ApplicationImpl.class).warn(
					"Vulnerability of type " + vulnerabilityType
					+ " not found", e);
		}
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Equal to any Application with the same name, including other implementations. Two
		// unnamed instances are equal.
		if (obj instanceof Application) {
			Application other = (Application) obj;
			if (name == null) {
				if (other.getName() != null)
					return false;
			} else if (!name.equals(other.getName()))
				return false;
		} else {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "ApplicationImpl [name=" + name + "]";
	}

	@Override
	public boolean isFiltered() {
		return filtered;
	}

	@Override
	public void setFiltered(boolean filtered) {
		this.filtered = filtered;
	}

	@Override
	public ToolbarHandler getToolbar() {
		return toolbar;
	}

	@Override
	public void setToolbar(ToolbarHandler toolbar) {
		this.toolbar = toolbar;
	}

	@Override
	public boolean locks() {
		return locks;
	}

	public void setLocks(boolean locks) {
		this.locks = locks;
	}

	@Override
	public int getNumTotalVulnerabilities() {
		return numTotalVulnerabilities;
	}

	@Override
	public int getNumTotalAttacks() {
		return numTotalAttacks;
	}

	@Override
	public int getNumTotalVulnerableLibraries() {
		return numTotalVulnerableLibraries;
	}

	@Override
	public void incNumTotalVulnerableLibraries() {
		numTotalVulnerableLibraries++;
	}
	

}
