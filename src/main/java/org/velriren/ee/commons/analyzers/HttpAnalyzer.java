package org.velriren.ee.commons.analyzers;

import org.velriren.ee.commons.app.Context;

public interface HttpAnalyzer extends Analyzer {

	public static enum TransferType {

		/**
		 * <pre>
		 * Hard transfer that requires a check on the source as well
		 * Use case:
		 *    RequestDispatcher
		 *    HttpServletResponse.sendRedirect
		 * </pre>
		 */
		IN_STREAM,

		/**
		 * Transfer that requires check on the source
		 */
		PART,

		/**
		 * Transfer that requires a check for each item on the source
		 */
		PART_COLLECTION
	}

	/**
	 * Type of HTTP response processor
	 */
	public static enum ResponseProcessorType {

		/**
		 * Will process the content
		 */
		CONTENT,

		/**
		 * Won't process the content
		 */
		FINISH,

		/**
		 * Nothing to do with this response
		 */
		NONE;

		/**
		 * Returns the constant with the lower ordinal, so CONTENT beats FINISH beats NONE. For
		 * example, NONE.max(FINISH) is FINISH. Reordering the constants changes the result.
		 */
		public ResponseProcessorType max(ResponseProcessorType other) {
			return this.ordinal() <= other.ordinal() ? this : other;
		}

		public boolean isContentRequired() {
			return this == CONTENT;
		}
	}

	/**
	 * Spelled "Referer" as the HTTP header name is.
	 */
	String HEADER_REFERER = "Referer";
	String HEADER_ORIGIN = "Origin";

	/**
	 * Called when an HTTP request starts to be processed by the framework
	 *
	 * @param request
	 *            Http request
	 */
	void onRequestStart(HttpRequest request);

	void onHeaderSet(Context context, Header header);

	/**
	 * Called when a redirection occurs
	 *
	 * @param context
	 *            Current context
	 * @param redirectUrl
	 *            Target of the redirection
	 */
	void onRedirectOccurred(final Context context, String redirectUrl);

	ResponseProcessorType getResponseProcessorType();

	void onResponseEnd(final Context context, HttpResponse response, ResponseContent content);

	boolean onResponseError(HttpRequest request, Throwable error);

	void onFileTransfer(TransferType type, Object source);

	void onRedirectURLEncoded(String url, String redirect);

	boolean accepts(HttpRequest request);

}
