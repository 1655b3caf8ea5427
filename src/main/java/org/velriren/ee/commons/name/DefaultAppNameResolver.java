/*
 * Works out a display name and an optional artifact (group, artifact id, version) for a deployed
 * application. resolveApp first reads the artifact from files under the resolved path. It then
 * takes the name from the first source available, in this order: the context path, the configured
 * root name, the main class found by MainClassAppInfoResolver, the artifact id, or the literal
 * "root". Every name passes through MandatoryNameResolver before being wrapped in
 * AppResolvedInfoImpl.
 */
package org.velriren.ee.commons.name;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.velriren.ee.commons.FileUtils;
import org.velriren.ee.commons.app.services.AppNameResolver;
import org.velriren.ee.commons.app.services.AppResolvedInfo;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.threat.Artifact;
import org.velriren.ee.commons.threat.Dependency;

public class DefaultAppNameResolver implements AppNameResolver {
	
	@Deprecated
	@Override
	public String resolveName(String contextPath) {
		// Passes a null resolved path, so nothing is read from disk and only the main-class lookup
		// can supply an artifact.
		return resolveApp(contextPath, null).getName();
	}
	
	@Override
	public AppResolvedInfo resolveApp(String contextPath, String resolvedPath) {
		// get artifact info from the resolved application path
		Artifact artifact = parseAppInfo(resolvedPath);
					
		// Any context path other than null, empty or a bare "/" names the app directly; for
		// example "/shop/api" drops its leading slash and becomes "shop_api".
		if (contextPath != null && contextPath.length() != 0 && !((contextPath.length() == 1 && contextPath.startsWith("/")))) {
			// context url exists
			String name = (contextPath.startsWith("/")) ? contextPath.substring(1) : contextPath;
			name = name.replaceAll("/", "_");
			
			// The main-class lookup only fills in a missing artifact here; the name stays the one
			// derived from the context path.
			if (artifact == null) {
				// try getting it from main
				MainClassAppInfoResolver.MainInfo main = new MainClassAppInfoResolver().getNameFromMain();
				if (main != null) {
					artifact = main.find();					
				}
			}
				
			return new AppResolvedInfoImpl(translateIfMandatory(name), artifact);
		}

		// From here the app sits at the root context, where a configured root name overrides every
		// other source.
		String rootAppName = ConfigProperty.ROOT_APP_NAME.getValue();
		// check various resolving possibilities
		if (rootAppName != null) {
			return new AppResolvedInfoImpl(translateIfMandatory(rootAppName), artifact);
		} else if (artifact == null || artifact.getArtifactId() == null) {
			// root application, get name from main class name
			MainClassAppInfoResolver.MainInfo main = new MainClassAppInfoResolver().getNameFromMain();
			// getNameFromMain returns null when neither the detected main class nor a
			// JAVA_MAIN_CLASS environment variable passes validMain, and then the fixed name
			// "root" is used.
			if (main != null) {
				if (artifact == null) {
					artifact = main.find();					
				}
				
				// main.main is the abbreviated class name built by MainInfo.
				return new AppResolvedInfoImpl(translateIfMandatory(main.main), artifact);
			} else {
				// root application return name directly
				return new AppResolvedInfoImpl(translateIfMandatory("root"), artifact);
			}
		} else {
			// Reached only when a file-derived artifact carries a non-null artifact id, which then
			// becomes the name.
			return new AppResolvedInfoImpl(translateIfMandatory(artifact.getArtifactId()), artifact);
		}
	}
	
	String translateIfMandatory(String name) {
		return MandatoryNameResolver.resolveMandatoryName(name);
	}
	
	/**
	 * Parses application information.
	 * 
	 * @param appRoot
	 * @return
	 */
	static Artifact parseAppInfo(String appRoot) {
		if (appRoot != null) {
			// try pom first
			File pom = FileUtils.findPom(new File(appRoot));
			if (pom != null) {
				try (InputStream in = new FileInputStream(pom)) {
					return fromPOM(in);
				} catch (Exception ignore) {
					// move forward
				}
			}
			// not working, try manifest
			File manifest = FileUtils.findManifest(new File(appRoot));
			if (manifest != null) {
				try (InputStream in = new FileInputStream(manifest)) {
					return fromManifest(in);
				} catch (Exception ignore) {
					// do nothing, return null
				}
			}
		}
		return null;
	}	
	
	private static Dependency fromPOM(InputStream in) {
		try {
			// Read as key=value properties; a missing groupId, artifactId or version becomes an
			// empty string, not null.
			Properties properties = new Properties();
			properties.load(in);
			Dependency dependency = new Dependency();
			dependency.setGroupId(properties.getProperty("groupId", ""));
			dependency.setArtifactId(properties.getProperty("artifactId", ""));
			dependency.setVersion(properties.getProperty("version", ""));
			return dependency;
		} catch (Exception ignore) {
			return null;
		}
	}
	
	private static Dependency fromManifest(InputStream in) {
		return fromManifest(in, null);
	}
	
	static Dependency fromManifest(InputStream in, String mainClass) {
		try {
			Manifest manifest = new Manifest(in);
			Attributes attributes = manifest.getMainAttributes();
			// is valid manifest
			if (isValidEntry(mainClass, attributes)) {
				List<String> keys = new ArrayList<String>();
				String manifestVersionKeys = ConfigProperty.MANIFEST_VERSION_KEYS.getValue();
				keys.addAll(manifestVersionKeys == null ? Collections.<String>emptyList() : Arrays.asList(manifestVersionKeys.split(",")));
				if (!keys.contains("Implementation-Version")) {
					keys.add("Implementation-Version");
				}
				for (String key : keys) {
					Object version = attributes.getValue(key.trim());
					if (version != null) {
						Dependency dependency = new Dependency();
						dependency.setVersion(String.valueOf(version));
						return dependency;
					}
				}
			}
			
			return null;
		} catch (Exception ignore) {
			return null;
		}
	}
	
	private static boolean isValidEntry(String mainClass, Attributes attributes) {
		// A null mainClass accepts any manifest; otherwise the class must appear as Main-Class or
		// Start-Class.
		return mainClass == null || mainClass.equals(attributes.getValue("Main-Class")) || mainClass.equals(attributes.getValue("Start-Class")); // UberJar exception
	}

	/**
	 * Name and context path can be changed through setters, and the context path stays null until
	 * set; the artifact is fixed at construction and may be null.
	 */
	public static class AppResolvedInfoImpl implements AppResolvedInfo {

		private String name;
		private String contextPath;
		private final Artifact artifact;	
		
		public AppResolvedInfoImpl(String name, Artifact artifact) {
			this.name = name;
			this.artifact = artifact;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public String getName() {
			return name;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void setName(String name) {
			this.name = name;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Artifact getArtifact() {
			return artifact;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String getContextPath() {
			return contextPath;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void setContextPath(String contextPath) {
			this.contextPath = contextPath;
		}
	}
}
