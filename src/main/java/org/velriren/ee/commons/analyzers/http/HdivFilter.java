/*
 * Runs each HTTP request through analysis: the request is mapped to an application through a
 * UriToAppMapper, skipped when it must not be analyzed, answered directly when it is an
 * attack-page or toolbar request, and otherwise sent through a promise chain. That chain runs
 * prepareFilter, then the context's own filtering, then postFilter, which writes the cached
 * response. onFilterError turns blocked attacks into redirects and analyzer answers, and the
 * context's end step is attached last. registerServices must run before init, filter or destroy,
 * because it creates the mapper and fetches the analyzers those methods use. Subclasses supply the
 * toolbar controller through doCreateToolbarController.
 */
package org.velriren.ee.commons.analyzers.http;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Date;

import org.velriren.ee.commons.LoggingUtils;
import org.velriren.ee.commons.StringUtils;
import org.velriren.ee.commons.ThrowableUtils;
import org.velriren.ee.commons.agent.services.ApplicationDiscoverer;
import org.velriren.ee.commons.agent.services.DataFlow;
import org.velriren.ee.commons.agent.services.DevTool;
import org.velriren.ee.commons.agent.services.Logger;
import org.velriren.ee.commons.analyzers.AnalyzerRequestException;
import org.velriren.ee.commons.analyzers.Analyzers;
import org.velriren.ee.commons.analyzers.AttackBlocked;
import org.velriren.ee.commons.analyzers.AttackBlockedError;
import org.velriren.ee.commons.analyzers.AttackBlockedException;
import org.velriren.ee.commons.analyzers.HeaderType;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.analyzers.HttpResponse;
import org.velriren.ee.commons.analyzers.ResponseContent;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.Applications;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.app.model.DevtoolData;
import org.velriren.ee.commons.app.services.AppNameResolver;
import org.velriren.ee.commons.app.services.AppResolvedInfo;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.function.Function;
import org.velriren.ee.commons.function.Promise;
import org.velriren.ee.commons.function.Promises;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Main filter class, basically: <ul><li>Handle exceptions from the toolbar and application. <li>Delegate attacks and validations (analyzers) to the
 * {@link Analyzers}. <li>Decide if the request is an attack page, toolbar or analyzer request. <li>Create the toolbar if needed. <li>Inject the toolbar
 * to the response output. <li>Redirect to the error page when an attack is blocked.
 */
public abstract class HdivFilter<T extends ToolbarHandler, C extends FilterContext<?, ?, C>> {

	protected static final Logger logger = LoggingUtils.getLogger("HdivFilter");

	/**
	 * Set only by registerServices; filter hands it to every context, so it stays null until that
	 * call.
	 */
	private Analyzers analyzers;

	DevTool devTool = ServiceRegistryFactory.get(DevTool.class);

	/**
	 * The constructor also passes this instance to FilterContext.setDataFlow.
	 */
	final DataFlow dataFlow = ServiceRegistryFactory.get(DataFlow.class);

	/*
	 * Scans application files in background to identify request mapping
	 */
	ApplicationDiscoverer discoverer = ServiceRegistryFactory.get(ApplicationDiscoverer.class);

	/**
	 * Built only when the default platform is JAVA, otherwise null, in which case ignoredRequest
	 * skips the prefix check entirely.
	 */
	private static String[] ourExcludedURIs = (ConfigProperty.DEFAULT_PLATFORM.isEqualTo(VulnerabilityType.Platform.JAVA)) ?
	StringUtils.sort("/ibm/console", "/bea_", "/wls-") : null;

	/**
	 * If the base path were /sec this would be /sec/attack; isAttackURL tests whether the URI
	 * without context path contains it, and getErrorPage drops its first character before
	 * re-adding a slash.
	 */
	public final static String ATTACK_PATH = ConfigProperty.ATTACK_BASE_PATH.getValue() + "/attack";

	/**
	 * Because this string starts with ATTACK_PATH, any captcha URI also satisfies isAttackURL, so
	 * captcha pages are served through the same attack-page route.
	 */
	private final static String CAPTCHA_PATH = ConfigProperty.ATTACK_BASE_PATH.getValue() + "/attack-captcha";

	/**
	 * Assigned only in registerServices; resolves each request to its Application and gives the
	 * toolbar URI.
	 */
	UriToAppMapper mapper;

	public HdivFilter() {
		super();
		FilterContext.setDataFlow(dataFlow);
	}


	protected void destroy() {
		// Requires registerServices to have run first, since mapper is only assigned there.
		mapper.destroyAll();
	}

	protected boolean shouldBeIgnored(C context) {
		// ignoredRequest is evaluated first and returns true for a null app, so isStopped is never
		// called on a null application.
		return ignoredRequest(context) || context.app.isStopped();
	}

	protected Promise<Void> doFilter(C context) {
		// Order matters: context.doFilter runs only if prepareFilter resolved, postFilter only if
		// that resolved, onFilterError receives a rejection from any earlier step, and doEnd is
		// attached with always.
		return prepareFilter(context).success(context.doFilter()).success(postFilter(context)).error(onFilterError(context)).always(context.doEnd());
	}

	public final Logger getLogger() {
		return logger;
	}

	protected final void registerServices() {
		analyzers = ServiceRegistryFactory.get(Analyzers.class);
		// MULTIPLE_FILTER selects a mapper that serves several applications through this one
		// filter instead of a single one.
		mapper = ConfigProperty.MULTIPLE_FILTER.isEnabled() ? new SimpleMultipleAppUriToAppMapper(this) : new SingleAppUriToAppMapper(this);
	}

	protected final void init(String contextPath) {
		// Resolves the application from the context path alone, with no resolved path.
		init(resolveAppName(contextPath, null), null);
	}

	AppResolvedInfo resolveAppName(String contextPath, String resolvedPath) {
		AppNameResolver appNameResolver = ServiceRegistryFactory.get(AppNameResolver.class);
		return appNameResolver.resolveApp(contextPath, resolvedPath);
	}

	protected final void init(AppResolvedInfo info, String resolvedPath) {
		mapper.init(info, resolvedPath);
	}

	protected final Promise<Void> filter(final C context) throws IOException, FilterException {
		Promise<Void> promise;
		// The app and analyzers calls store their values on the context and return it, so
		// shouldBeIgnored sees the populated context; ignored requests go straight to the next
		// filter.
		if (shouldBeIgnored(context.app(mapper.get(context.request)).analyzers(analyzers))) {
			promise = context.next();
		} else {
			refreshToolBarIfNecessary(context);
			// application discovering is disabled when this method return false;
			ApplicationDiscoverer currentDiscoverer = this.discoverer;
			if (currentDiscoverer != null) {
				boolean more = currentDiscoverer.onRequest(context.request, context.app);
				if (!more) {
					this.discoverer = null; // disable discoverer
				}

			}
			// isAttackRequest is tried first and, for an attack URL, has already written the
			// attack page, so isToolbarRequest is not asked; only when internalRequest returns
			// false is the request started and filtered, otherwise an already resolved promise
			// replaces the chain.
			if (!context.internalRequest(isAttackRequest(context) || isToolbarRequest(context))) {
				context.start();
				promise = doFilter(context);
			} else {
				promise = Promises.resolved();
			}

		}
		return execute(promise);
	}

	private Promise<Void> execute(Promise<Void> promise) {
		// A promise that also implements Runnable is run here, so the chain built above is
		// triggered before filter returns it.
		if (promise instanceof Runnable) {
			((Runnable) promise).run();
		}
		return promise;
	}

	protected final Promise<Void> prepareFilter(final C context) {
		// Failures become a rejected promise instead of a thrown exception, which lets
		// onFilterError in doFilter handle them.
		try {
			context.response.setToolbarEnabled(context.toolbarEnabled);
			context.onRequestStart();
			if (context.toolbarEnabled) {
				context.response.fixCSPHeader(true);
			}
			return Promises.resolved();
		} catch (Throwable t) {
			return Promises.rejected(t);
		}
	}

	protected final Function<Void, Promise<Void>> postFilter(final C context) {
		return new Function<Void, Promise<Void>>() {
			public Promise<Void> apply(Void arg) {
				try {
					// The counters are bumped before the blocking check, so requests that are then
					// blocked still count.
					Applications.numRequests++;
					Applications.numTotalRequests++;
					// A blocking exception rethrown here is caught below and turned into a
					// rejection, which onFilterError then handles as an attack.
					ContextHolder.rethrowBlockingExceptionIfExisted();
					writeBeforeClose(context);
					return Promises.resolved();
				} catch (Throwable t) {
					return Promises.rejected(t);
				}
			}
		};
	}

	protected final Function<Throwable, Promise<Void>> onFilterError(final C context) {
		return new Function<Throwable, Promise<Void>>() {
			public Promise<Void> apply(Throwable t) {
				try {
					// AttackBlockedError redirects to the error or captcha page and resolves;
					// other Exceptions go through onException; any other Throwable is logged and
					// rethrown.
					if (t instanceof AttackBlockedError) {
						onAttack(context, ((AttackBlockedError) t).isCaptcha());
						return Promises.resolved();
					} else if (t instanceof Exception) {
						Exception e = onException(context, (Exception) t);
						// onException returns null for a handled attack, which fails both
						// instanceof tests and resolves; the analyzer exception marks the context
						// and resolves; any other exception is propagated as a rejection.
						if (e instanceof AnalyzerRequestException) {
							context.analyzerRequest();
						} else if (e instanceof Exception) {
							return Promises.rejected(e);
						}
						return Promises.resolved();
					} else {
						logger.error("Error occurred on request", t);
						// The Error is not caught by the Exception handler below, so it leaves
						// apply.
						throw (Error) t;
					}
				} catch (Exception e) {
					// Failures while handling, such as an IOException from a redirect, are only
					// logged, and the chain ends resolved.
					logger.error("Error while handling exception", e);
					return Promises.resolved();
				}
			}
		};
	}

	private void refreshToolBarIfNecessary(C context) {
		// Only when automatic refresh is on does the context's toolbar take the global enabled
		// flag.
		if (context.app != null && BaseToolbarHandler.refreshAuto && context.getToolbar() != null) {
			context.getToolbar().setEnabled(BaseToolbarHandler.toolbarEnabled);
		}
	}

	private boolean ignoredRequest(C context) {
		HttpRequest request = context.request;
		// Ignored when no app is mapped; when the filter already ran for this request, unless it
		// is an attack URL; when the client accepts text/event-stream; or when the URI starts with
		// an excluded prefix, e.g. /ibm/console/x.
		return context.app == null || context.isFilterExecuted() && !isAttackURL(context) ||
				"text/event-stream".equals(request.getHeader(HeaderType.ACCEPT.getHeader())) || ourExcludedURIs != null && StringUtils.existPrefixWithinArray(ourExcludedURIs, request.getUri());
	}

	private final boolean isToolbarRequest(C context) throws IOException {
		ToolbarHandler toolbar = context.getToolbar();
		if (toolbar != null) {
			// A null URI from the mapper means the request is not a toolbar request.
			String uri = mapper.getToolbarURI(context.request);
			if (uri != null) {
				// try-with-resources closes the helper transaction even if the toolbar check
				// throws.
				try (org.velriren.ee.commons.function.AutoCloseable t = context.helperTransaction()) {
					// Toolbar request ?
					return toolbar.isToolBarRequest(uri, context.request, context.response);
				}
			}
		}
		return false;
	}

	final void writeBeforeClose(C context) {
		// The attribute stops a second write: it is set before onResponseEnd and removed only when
		// the content was empty, so a later call can try again in that case.
		String writeBeforeClass = context.request.getContext("HdivWriteBeforeClass");
		if (writeBeforeClass == null) {
			// If the controller filter was executed check if reponse data must be
			// included.
			context.request.setContext("HdivWriteBeforeClass", "true");
			ResponseContent content = context.onResponseEnd();
			if (content.isEmpty()) {
				context.request.removeContext("HdivWriteBeforeClass");
			}
			HttpResponse response = context.response;
			// Only a cached response is copied to the real output, after the toolbar, when
			// enabled, has processed the content.
			if (response.isCached()) {
				if (context.toolbarEnabled) {
					context.getToolbar().processDevToolResponse(content, context);
				}
				response.writeToReal(content);
			}
		}
	}

	private boolean isAttackURL(C context) {
		return context.request.getUriWithoutContextPath().contains(ATTACK_PATH);
	}

	private boolean isCaptcha(C context) {
		if (context.request.getUriWithoutContextPath().contains(CAPTCHA_PATH)) {
			return true;
		}
		return false;
	}

	private boolean isAttackRequest(C context) throws IOException {
		if (isAttackURL(context)) {
			// Side effect: the attack page is written to the response before true is returned.
			prepareAttackPage(context);
			return true;
		}
		return false;
	}

	private void prepareAttackPage(C context) throws IOException {
		HttpRequest request = context.request;
		HttpResponse response = context.response;
		String attackPage = generateAttackBlockedPage(request, response, isCaptcha(context));
		// With a toolbar and a valid on-demand state, the page bytes get the toolbar appended and
		// go straight to the real output; otherwise the page text goes through the response
		// writer.
		if (context.getToolbar() != null && !context.invalidOnDemand(request)) {
			context.devtoolData();
			try (org.velriren.ee.commons.function.AutoCloseable t = context.helperTransaction()) {
				ResponseContent content = new ResponseContentImpl(attackPage.getBytes(), response.getContentEncoding(), response.getCharacterEncoding());
				context.getToolbar().appendToolbar(content, context);
				response.writeToReal(content);
			}
		} else {
			response.getWriter().write(attackPage);
		}
	}

	private String generateAttackBlockedPage(HttpRequest request, HttpResponse wrapper, boolean captcha) {
		// The HTML content type is set before the page body is produced.
		wrapper.header("Content-Type", "text/html");
		if (captcha) {
			return devTool.generateAttackCaptchaPage(request);
		}
		return devTool.generateAttackPage(request.getContextPath());
	}

	/**
	 * Processes exceptions raised while filtering: blocked attacks redirect to the error page and analyzer requests write their answer.
	 * @param context
	 * @param e
	 * @return the exception to propagate, or null if it was handled as an attack
	 * @throws IOException
	 */
	private Exception onException(C context, Exception e) throws IOException {
		AttackBlocked block;
		AnalyzerRequestException are;
		// attack returns an AttackBlocked for e, or null; its captcha flag chooses the redirect
		// target.
		if ((block = AttackBlockedException.attack(e)) != null) {
			onAttack(context, block.isCaptcha());
			return null;
		} else if ((are = isAnalyzerRequest(e)) != null) {
			onAnalyzerRequest(are.isOk(), are.getMessage(), context);
			return are;
		} else {
			// A plain exception can still cause the error-page redirect when the context judges it
			// an attack, yet it is returned and so still rejected.
			if (context.onResponseError(e)) {
				onAttack(context, false);
			}
			return e;
		}
	}

	static AnalyzerRequestException isAnalyzerRequest(Throwable t) {
		// ThrowableUtils.is returns the matching throwable or null, and the cast keeps that null.
		return (AnalyzerRequestException) ThrowableUtils.is(t, AnalyzerRequestException.class);
	}

	private void onAnalyzerRequest(boolean ok, String message, C context) throws IOException {
		if (ok) {
			context.response.getWriter().print(message);
		} else {
			context.response.getWriter().print(getErrorPage(context));
		}
		// Marks that no more content is required, then flushes the written answer to the real
		// output.
		context.contentRequired(false);
		context.response.writeToReal();
	}

	/**
	 * When attack is detected <ul> <li>save toolbar model state</li> <li>redirect the user to the error page</li> </ul>
	 * @param context
	 * @param captcha
	 * @throws IOException
	 */
	private void onAttack(C context, boolean captcha) throws IOException {
		// Devtool data is saved only for an existing, enabled toolbar with a valid on-demand
		// state; status 302 is recorded to match the redirect sent below.
		boolean toolBarIsEnabled = context.getToolbar() != null && context.getToolbar().isEnabled() && !context.invalidOnDemand(context.request);
		if (toolBarIsEnabled) {
			context.getToolbar().saveDevToolDataInMemoryRepository(context);
			DevtoolData devtoolData = context.getDevtoolData();
			if (devtoolData != null) {
				devtoolData.setStatusCode(302);
				devtoolData.setEndRequestDate(new Date());
			}
		}
		context.response.sendRedirect(getErrorPage(context, captcha));
	}

	public final String getErrorPage(C context) {
		return getErrorPage(context, false);
	}

	public final String getErrorPage(C context, boolean captcha) {
		return getErrorPage(context.app, context.request, context.response, captcha);
	}

	private final String getErrorPage(Application app, HttpRequest request, HttpResponse response, boolean captcha) {
		// Without an application there is no error page, so the empty string is returned.
		if (app == null) return "";
		String url;
		if (captcha) {
			// Paths lose their leading slash here and get one back below: context /shop with
			// ATTACK_PATH /sec/attack gives /shop/sec/attack, and an app error page err.html gives
			// /shop/err.html.
			url = CAPTCHA_PATH.substring(1);
		} else {
			url = app.getErrorPage();
			if (url == null) {
				url = ATTACK_PATH.substring(1);
			}
		}
		url = request.getContextPath() + (url.startsWith("/") ? url : "/" + url);
		// The response encodes the final URL for use in a redirect.
		return response.encodeRedirectUrl(url);
	}

	T createToolbarController(Application app) {
		T t = doCreateToolbarController(app);
		// The new controller is registered on the application before it is returned.
		app.setToolbar(t);
		return t;
	}

	protected abstract T doCreateToolbarController(Application app);

	/**
	 * Error handler that records the throwable and resolves so the chain goes on; throwIfNeeded
	 * rethrows it later as a type the caller declares.
	 */
	public static class ExceptionAwarePromise implements Function<Throwable, Promise<Void>> {
		Throwable t;

		@Override
		public Promise<Void> apply(Throwable t) {
			this.t = t;
			return Promises.<Void> resolved();
		}

		/**
		 * Errors are rethrown as they are; a FilterException found by ThrowableUtils.is comes
		 * next, then IOException and RuntimeException; anything else is wrapped in
		 * UndeclaredThrowableException.
		 */
		public void throwIfNeeded() throws FilterException, IOException {
			if (t != null) {
				if (t instanceof Error) {
					throw (Error) t;
				} else if (ThrowableUtils.is(t, FilterException.class) != null) {
					throw (FilterException) ThrowableUtils.is(t, FilterException.class);
				} else if (t instanceof IOException) {
					throw (IOException) t;
				} else if (t instanceof RuntimeException) {
					throw (RuntimeException) t;
				} else {
					throw new UndeclaredThrowableException(t);
				}
			}
		}
	}
}
