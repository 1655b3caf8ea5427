/*
 * Drives the per-request lifecycle of HTTP analyzers. start keeps only the configured analyzers
 * that accept the request and combines their response processing types into one mode.
 * onRequestStart, processResponseEnd and processResponseError then pass each event to that list in
 * order. The FilterContext given at construction is shared by every call and supplies the request,
 * the response and the built content. Throwables from analyzers are caught and logged, so a
 * failing analyzer stops the remaining analyzers for that event but not the request.
 */
package org.velriren.ee.commons.analyzers.http;

import static org.velriren.ee.commons.analyzers.HttpAnalyzer.ResponseProcessorType.NONE;

import java.util.Iterator;
import java.util.List;

import org.velriren.ee.commons.ThrowableUtils;
import org.velriren.ee.commons.agent.services.DiggestUtils;
import org.velriren.ee.commons.analyzers.Header;
import org.velriren.ee.commons.analyzers.HttpAnalyzer;
import org.velriren.ee.commons.analyzers.HttpAnalyzer.ResponseProcessorType;
import org.velriren.ee.commons.analyzers.HttpResponse;
import org.velriren.ee.commons.analyzers.ResponseContent;
import org.velriren.ee.commons.app.Context;
import org.velriren.ee.commons.app.Transaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls the processor methods to change the request and response.
 */
public final class AnalyzersController extends ResponseCallbacksImpl {

	protected FilterContext<?, ?, ?> context;

	/**
	 * When NONE, processResponseEnd skips the analyzers and only processes cookies.
	 */
	protected ResponseProcessorType responseProcessorType;

	/**
	 * Set once a changed header is a cookie, so Set-Cookie is not offered to analyzers again at
	 * response end.
	 */
	boolean cookieProccessed = false;

	private final static Logger logger = LoggerFactory.getLogger(AnalyzersController.class.getSimpleName());

	public AnalyzersController(FilterContext<?, ?, ?> context) {
		this.context = context;
	}

	/**
	 * Called from filter. At the start of the request.
	 *
	 * @param filterContext information of the request
	 * @return the analyzer Controller ready to work
	 */
	public static AnalyzersController start(FilterContext<?, ?, ?> filterContext) {
		AnalyzersController controller = new AnalyzersController(filterContext);
		// this property is because this request has response Cached information
		ResponseProcessorType max = filterContext.shouldResponseBeCached ? ResponseProcessorType.CONTENT : NONE;
		// The list is pruned in place with iterator.remove, so it must be mutable; removed
		// analyzers get no later callbacks.
		List<HttpAnalyzer> httpAnalzers = filterContext.analyzers.getAnalyzers(HttpAnalyzer.class, filterContext.app);
		for (Iterator<HttpAnalyzer> iterator = httpAnalzers.iterator(); iterator.hasNext();) {
			HttpAnalyzer httpAnalyzer = iterator.next();
			if (!httpAnalyzer.accepts(filterContext.request)) {
				iterator.remove();
			} else {
				// Each accepting analyzer's type is folded into the running value with max,
				// starting from CONTENT for cached responses.
				max = httpAnalyzer.getResponseProcessorType().max(max);
			}
		}
		controller.responseProcessorType = max;
		controller.httpAnalyzers = httpAnalzers;
		// Records whether the response body must be available, which processResponseEnd relies on
		// before building content.
		filterContext.analyzers(httpAnalzers).contentRequired(max.isContentRequired());
		return controller;
	}

	public final void onRequestStart() {
		try {
			for (HttpAnalyzer httpAnalyzer : getHttpAnalyzers()) {
				httpAnalyzer.onRequestStart(context.request);
			}
		} catch (Throwable e) {
			// Any throwable, Errors included, goes to the handler; analyzers after the failing one
			// are skipped for this event.
			ThrowableUtils.hdivHandle(logger, "Error processing onRequestStart app:" + context.app + " request:" + context.getRequest(), e);
		}
	}

	public final ResponseContent processResponseEnd() {
		// Cookies are handled before the mode check, so analyzers see Set-Cookie even when the
		// mode is NONE.
		processServerInternalCookies();
		// Without required content, analyzers receive the shared EMPTY content instead of a built
		// response.
		ResponseContent responseContent = responseProcessorType.isContentRequired() ? context.buildResponse() : ResponseContentImpl.EMPTY;
		// Content for which isHdivPage is true is returned without calling any analyzer.
		if (responseProcessorType != NONE && !responseContent.isHdivPage()) {
			try {
				HttpResponse response = context.response;
				if (validEndContentType(response.getContentType())) {
					int size = getHttpAnalyzers().size();
					Context c = context.getContext();
					for (int i = 0; i < size; i++) {
						getHttpAnalyzers().get(i).onResponseEnd(c, response, responseContent);
					}
				}
			} catch (Throwable e) {
				ThrowableUtils.hdivHandle(logger, "Error processing onRequestEnd app:" + context.app + " request:" + context.getRequest(), e);
			}
		}
		return responseContent;
	}

	private void processServerInternalCookies() {
		// Skipped when a cookie header was already changed through changeHeader.
		if (!cookieProccessed) {
			String s = context.response.getHeader("Set-Cookie");
			Header header;
			if (s != null) {
				// All analyzers share this one Header, so each sees earlier changes; the response
				// header is rewritten only if one marked it modified.
				header = new Header("Set-Cookie", s);
				Context c = context.getContext();
				for (int i = 0; i < getHttpAnalyzers().size(); i++) {
					getHttpAnalyzers().get(i).onHeaderSet(c, header);
				}
				if (header.isModified())
					context.response.header("Set-Cookie", header.getValue());
			}
		}
	}

	/**
	 * Binary content types (octet-stream, pdf) are not passed to the analyzers.
	 */
	private boolean validEndContentType(String contentType) {
		// Matching is exact, so a value such as application/pdf; charset=x still reaches the
		// analyzers.
		return contentType == null || (!contentType.equals("application/octet-stream") && !contentType.equals("application/pdf"));
	}

	/**
	 * Called when the response fails.
	 * 
	 * @return whether any analyzer requested to stop.
	 */
	public boolean processResponseError(Throwable e) {
		// Combined with or, so later analyzers still run after one asks to stop, unless one
		// throws.
		boolean stop = false;
		try {
			for (int i = 0; i < getHttpAnalyzers().size(); i++) {
				stop |= getHttpAnalyzers().get(i).onResponseError(context.request, e);
			}
		} catch (Throwable ie) {
			logger.warn("Error processing onResponseEnd", ie);
		}
		return stop;
	}

	/**
	 * @return the httpAnalyzers
	 */
	public List<HttpAnalyzer> getHttpAnalyzers() {
		return httpAnalyzers;
	}

	@Override
	public void removeRequestContext(String name) {
		context.request.removeContext(name);
	}

	@Override
	Transaction transaction() {
		return context.helperTransaction();
	}

	@Override
	String encode(String value, boolean isPage) {
		// Non-page values pass through unchanged; page values are encoded against the current
		// request.
		if (!isPage)
			return value;
		return DiggestUtils.encode(value, context.request);
	}

	@Override
	void changeHeader(Header header) {
		super.changeHeader(header);
		// A cookie change here makes processServerInternalCookies skip the Set-Cookie pass later.
		cookieProccessed |= header.isCookie();
	}

}
