/*
 * Static registry of applications, keyed by name in apps and listed in registration order in
 * appList. Every add and remove touches both collections. The ConfigUpdater factories push config
 * changes onto every registered application: stopped flags, error pages, names, and the data-flow
 * holder reset. setErrorPage writes the ERROR_PAGES property that errorPagesUpdater reads back.
 */
package org.velriren.ee.commons.app;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.config.ConfigUpdater;
import org.velriren.ee.commons.name.MandatoryNameResolver;
import org.slf4j.LoggerFactory;

public class Applications {

	final static Map<String, ApplicationImpl> apps = new HashMap<String, ApplicationImpl>();
	/**
	 * Copy-on-write, so iterating here, in the updaters and in forLoader works over a snapshot
	 * while other threads add or remove.
	 */
	final static List<ApplicationImpl> appList = new CopyOnWriteArrayList<ApplicationImpl>();
	static final org.slf4j.Logger logger = LoggerFactory.getLogger("Applications");

	private static ServerType serverType;

	public volatile static long numRequests = 0;
	public volatile static long numTotalRequests = 0;
	public volatile static long numTotalArtifacts = 0;
	public volatile static boolean consoleComms = false;
	public volatile static Date consoleCommsDate = null;

	public static ConfigUpdater stoppedApplicationsUpdater() {
		return new ConfigUpdater() {
			@Override
			public void onConfigUpdate() {
				String[] values = ConfigProperty.STOPPED_APPLICATIONS.getMultiValues();
				// A null property gives an empty set, which marks every application as running.
				Set<String> stopped = values != null ? new HashSet<String>(Arrays.asList(values)) 
						: Collections.<String> emptySet();
				for (ApplicationImpl app : appList) {
					app.setStopped(stopped.contains(app.getName()));
				}
			}
		};
	}

	public static ConfigUpdater errorPagesUpdater() {
		return new ConfigUpdater() {

			@Override
			public void onConfigUpdate() {
				
				String[] values = ConfigProperty.ERROR_PAGES.getMultiValues();
				Set<String> errorPages = values != null ? new HashSet<String>(Arrays.asList(values))
						: Collections.<String> emptySet();
				Map<String, String> pages = new HashMap<String, String>();
				for (String errorPage : errorPages) {
					// Each entry is split at its first ';'. For example, "shop;/err.jsp" maps shop
					// to /err.jsp, and an entry without ';' is ignored.
					int separator = errorPage.indexOf(';');
					if (separator != -1) {
						String appName = errorPage.substring(0, separator);
						pages.put(appName, errorPage.substring(separator + 1));
					}
				}
				for (ApplicationImpl app : appList) {
					// Applications with no entry get null, which clears any earlier error page.
					app.setInternalErrorPage(pages.get(app.getName()));
				}
			}
		};
	}

	public static ConfigUpdater mandatoryAppNameUpdater() {
		return new ConfigUpdater() {
			@Override
			public void onConfigUpdate() {
				for (ApplicationImpl app : appList) {
					// setName also recomputes the cached hash code. The apps map keys stay as they
					// were.
					app.setName(MandatoryNameResolver.resolveMandatoryName(app.getName()));
				}
			}
		};
	}

	public static ConfigUpdater profileDetection() {
		return new ConfigUpdater() {

			@Override
			public void onConfigUpdate() {
				ContextHolder.resetDataFlowHolder();
			}
		};
	}

	static void setErrorPage(Application app, String errorPage) {
		String errorPages = ConfigProperty.ERROR_PAGES.getValue();
		// The trailing ';' makes the lookup match on the "name;" prefix form used in entries.
		String appString = app.getName() + ';';
		String property = appString + errorPage;
		boolean appPresent = errorPages != null ? errorPages.contains(appString) : false;
		// If the app has no entry, a non-null page is appended as a new multi-value, and a null
		// page changes nothing.
		if (!appPresent && errorPage != null) {
			ConfigProperty.ERROR_PAGES.addMultiValue(property, ConfigProperty.From.RUNTIME);
		} else if (appPresent) {
			String[] errorPagesParsed = ConfigProperty.ERROR_PAGES.getMultiValues();
			StringBuilder sb = new StringBuilder();
			// Rebuilds the whole value: unrelated entries are kept, the app's entry is replaced by
			// the new property, or it is dropped when errorPage is null. Parts are joined with
			// ':'.
			for (int i = 0; i < errorPagesParsed.length; i++) {
				if (sb.length() != 0) {
					sb.append(':');
				}
				if (!errorPagesParsed[i].contains(appString)) {
					sb.append(errorPagesParsed[i]);
				} else if (errorPage != null) {
					sb.append(property);
				}
			}
			ConfigProperty.ERROR_PAGES.setValue(sb.toString(), ConfigProperty.From.RUNTIME);
		}
	}

	public static ServerType getServerType() {
		return serverType;
	}

	public static void setServerType(ServerType serverType) {
		// A null server type is ignored, and the previous value is kept.
		if (serverType != null) {
			Applications.serverType = serverType;
			// Written with From.FIXED, unlike the RUNTIME writes used for error pages.
			ConfigProperty.SERVER_TYPE.setValue(serverType, ConfigProperty.From.FIXED);
		}
	}
	
	public static Application getApplication(String appName) {
		if (appName == null) {
			return null;
		}
		ApplicationImpl app = apps.get(appName);
		// Get-or-create: the first request for a name registers it in both collections, and later
		// requests return the same instance.
		if (app == null) {
			app = createApplication(appName);
			apps.put(appName, app);
			appList.add(app);
		}
		return app;
	}

	/**
	 * Builds an application without registering it. The stopped flag is read from config once, at
	 * creation.
	 */
	public static ApplicationImpl createApplication(String appName) {
		ApplicationImpl app = new ApplicationImpl();
		app.setName(appName);
		String[] values = ConfigProperty.STOPPED_APPLICATIONS.getMultiValues();
		Set<String> stopped = values != null ? new HashSet<String>(Arrays.asList(values))
				: Collections.<String> emptySet();
		app.setStopped(stopped.contains(appName));
		return app;
	}

	public static boolean removeApplication(String appName) {
		Application app = apps.remove(appName);
		if (app != null) {
			appList.remove(app);
		}
		return app != null;
	}

	public static Collection<Application> getApplications() {
		// Returns the live list, not a copy, viewed as Application through an unchecked double
		// cast.
		return (Collection<Application>) (Collection<?>) appList;
	}

	public static Application forLoader(ClassLoader... loaders) {
		// With exactly one application and SINGLE_APP enabled, that application is returned
		// whatever loaders are passed.
		if (appList.size() == 1 && ConfigProperty.SINGLE_APP.isEnabled()) {
			return appList.get(0);
		}
		// Loaders are tried in argument order and applications in registration order, and the
		// first isAppLoader match wins. With no match, or no loaders, the result is null.
		for (ClassLoader loader : loaders) {
			for (int i = 0; i < appList.size(); i++) {
				Application application = appList.get(i);
				if (application.isAppLoader(loader)) {
					return application;
				}
			}
		}
		return null;
	}

	public static void clearAll() {
		appList.clear();
		apps.clear();
	}
}
