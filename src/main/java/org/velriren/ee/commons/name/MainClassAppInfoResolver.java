/*
 * Finds the application's main class, and from it an abbreviated name and a manifest-based
 * version. getMainClass asks the JDK launcher by reflection, falls back to scanning threads named
 * "main" from their outermost frame, and caches the outcome in the static MAIN_CLASS. An entry
 * with an empty name marks failure, so detection runs only once. getNameFromMain accepts the
 * cached class only if validMain passes, otherwise it tries JAVA_MAIN_CLASS environment variables.
 * MainInfo.find reads manifests through the class's loader.
 */
package org.velriren.ee.commons.name;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.velriren.ee.commons.Packages;
import org.velriren.ee.commons.function.Function;
import org.velriren.ee.commons.threat.Dependency;

public class MainClassAppInfoResolver {

	/**
	 * Prefixes that make validMain reject a class, matched with startsWith; only "weblogic."
	 * requires the trailing dot.
	 */
	private static final List<String> FILTERED_MAINS = Arrays.asList(
		"org.apache",
		"org.jboss", 
		"com.ibm", 
		"jrun",
		"com.oracle",
		"weblogic."
	);
	
	private static MainInfo MAIN_CLASS;
		
	MainInfo getNameFromMain() {
		// check main class first
		MainInfo main = getMainClass();
		// getMainClass always returns an entry, at worst one with an empty base, which validMain
		// rejects.
		if (validMain(main.base)) {
			// no need to scan lower priority descriptors
			return main;
		}
		
		for(Map.Entry<String, String> entry : System.getenv().entrySet()) {
			// Any variable whose name starts with JAVA_MAIN_CLASS counts, and the first valid one
			// in map iteration order wins; its MainInfo has no resource loader, so find() on it
			// returns null.
			if (entry.getKey().startsWith("JAVA_MAIN_CLASS")) {
				// read main class from the environment variable
				String name = entry.getValue();
				if (validMain(name)) {
					return new MainInfo(name);
				}
			}
		}
		
		return null;
	}
	
	static boolean validMain(String main) {
		if (main == null || main.length() == 0) {
			return false;
		}
		for (String filter : FILTERED_MAINS) {
			if (main.startsWith(filter)) {
				return false;
			}
		}
		// valid
		return true;
	}
	
	static boolean invalidMain(String lastClassName) {
		// Rejects JDK frames and classes under the ORG_SPRINGFRAMEWORK prefix, but lets
		// ORG_SPRINGFRAMEWORK_SAMPLES classes through.
		if (!lastClassName.startsWith(Packages.ORG_SPRINGFRAMEWORK_SAMPLES.dotFormat()) && (lastClassName.startsWith(Packages.ORG_SPRINGFRAMEWORK.dotFormat())
				|| lastClassName.startsWith("java.") || lastClassName.startsWith("sun.")
				|| lastClassName.startsWith("jdk"))) {
			return true;
		} else {
			return false;
		}
	}
	
	private Function<String, List<URL>> toResourceLoader(final ClassLoader loader) {
		// A null class loader yields a null function, which makes MainInfo.find skip the scan; a
		// failed resource lookup yields an empty list.
		return loader != null ? new Function<String, List<URL>>() {
					public List<URL> apply(final String resource) {
						try {
							return Collections.list(loader.getResources(resource));
						} catch (IOException e) {
							return Collections.emptyList();
						}
					}
				}
		: null;
		
	}
	
	MainInfo getMainClass() {
		if (MAIN_CLASS == null) {
			try {
				Class<?> launcher = Class.forName("sun.launcher.LauncherHelper");
				Method m = launcher.getMethod("getApplicationClass");
				Class<?> clazz = (Class<?>) m.invoke(null);
				String mainClassName = clazz.getName();
				// If invalidMain rejects the class reported by the launcher, detection does not
				// stop; the thread scan below runs next.
				if (!invalidMain(mainClassName)) {
					MAIN_CLASS = new MainInfo(mainClassName, mainClassName, toResourceLoader(clazz.getClassLoader()));
					return MAIN_CLASS;
				}
			} catch (Throwable e) {
				// move forward
			}
			List<StackTraceElement[]> mainStackTraces = new ArrayList<StackTraceElement[]>();
			// could return other main threads
			Thread mainThread = null;
			// mainThread ends as the last "main" thread in iteration order, and its context class
			// loader is used for the manifest scan.
			Map<Thread, StackTraceElement[]> stackTraceMap = Thread.getAllStackTraces();
			for (Iterator<Thread> i = stackTraceMap.keySet().iterator(); i.hasNext();) {
				Thread t = i.next();
				if ("main".equals(t.getName())) {
					mainThread = t;
					mainStackTraces.add(stackTraceMap.get(t));
				}
			}
			// several main threads: drop the first one started from org.codehaus.plexus
			if (mainStackTraces.size() > 1) {
				for (Iterator<StackTraceElement[]> iterator = mainStackTraces.iterator(); iterator.hasNext();) {
					StackTraceElement[] mainStackTrace = iterator.next();
					// Only the first trace whose outermost frame is under org.codehaus.plexus. is
					// dropped; the first remaining trace is then used.
					if (mainStackTrace[mainStackTrace.length - 1].getClassName().startsWith("org.codehaus.plexus.")) {
						iterator.remove();
						break;
					}
				}
			}
			// try getting from stack trace
			if (mainStackTraces.size() > 0) {
				StackTraceElement[] mainStackTrace = mainStackTraces.get(0);
				// Walks from the outermost frame inward, skipping frames that invalidMain rejects;
				// the first accepted class supplies the name, and the outermost class is kept as
				// realMainClass for manifest matching.
				int pos = mainStackTrace.length - 1;
				while (MAIN_CLASS == null && pos >= 0) {
					String lastClassName = mainStackTrace[pos].getClassName();
					if (invalidMain(lastClassName)) {
						pos--;
					} else {
						MAIN_CLASS = new MainInfo(lastClassName, mainStackTrace[mainStackTrace.length - 1].getClassName(), toResourceLoader(mainThread != null ? mainThread.getContextClassLoader() : null));
					}
				}
			}

			if (MAIN_CLASS == null) {
				// no main class found, do not try again
				MAIN_CLASS = new MainInfo("");
			}
		}

		return MAIN_CLASS;
	}
	
	static class MainInfo {
		String base;
		String realMainClass;
		String main;
		Function<String, List<URL>> resourceLoader;
		
		MainInfo(String name) {
			this.base = name;
			// Shortens each dotted segment to its first character, so "com.example.app.Main"
			// becomes "c.e.a.Main"; a name without dots stays unchanged.
			this.main = name.replaceAll("(\\w)(.+?)\\.+", "$1.");
		}
		
		MainInfo(String name, String realMainClass, Function<String, List<URL>> resourceLoader) {
			this(name);
			this.realMainClass = realMainClass;
			this.resourceLoader = resourceLoader;
		}
		
		Dependency find() {
			// scan manifest files
			if (resourceLoader != null) {
				try {
					// Each manifest on the loader is tested against realMainClass, and the first
					// that yields a version wins; an IOException from any one ends the whole scan
					// with null.
					List<URL> resources = resourceLoader.apply("META-INF/MANIFEST.MF");
					for (URL url : resources) {
						try (InputStream in = url.openStream()) {
							Dependency d = DefaultAppNameResolver.fromManifest(in, this.realMainClass);
							if (d != null) {
								return d;
							}
						}
					}
				} catch (IOException ignore) {
					// do nothing, return null
				}
			}
			return null;
		}
	}
}
