/*
 * Describes an incoming HTTP request as analyzers see it, adding headers, parameters, cookies,
 * body stream, content metadata and session callbacks to the URI, method and context-path basics
 * of HttpRequestBase.
 */
package org.velriren.ee.commons.analyzers;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.velriren.ee.commons.analyzers.http.HttpInfo;
import org.velriren.ee.commons.app.model.RequestInfo;
import org.velriren.ee.commons.function.BiFunction;
import org.velriren.ee.commons.web.MediaType;

/**
 * HTTP request metadata
 */
public interface HttpRequest extends RequestContext, HttpRequestBase, SessionContainer {

	/**
	 * Name of HTTP Session attribute that stores the current policy name
	 */
	String PROTECTION_POLICY = "HDIV_PROTECTION_POLICY";

	@Deprecated void setRequest(Object request);

	String getHeader(String name);

	/**
	 * Each header name maps to an array of values, unlike the single string returned by getHeader.
	 */
	Map<String, String[]> getHeaders();

	String getAbsoluteUri();

	RequestInfo getRequestInfo();

	String getQueryString();

	String getServerName();

	String getContentType();

	MediaType getMediaType();

	int getContentLength();

	String getCharacterEncoding();

	InputStream getInputStream() throws IOException;

	/**
	 * Cookies are exposed as a name-to-value map, one value per name.
	 */
	Map<String, String> getCookies();

	@Deprecated void setProperty(String name, Object value);

	@Deprecated Object getProperty(String name);

	boolean isUserInRole(String role);

	void registerSessionCallback(BiFunction<String, Object[], Boolean> callback);

	/**
	 * Get parameter values of current HTTP request
	 */
	Map<String, String[]> getParameterMap();

	boolean isStaticRequest();

	void removeParameter(String type);

	void setAnalyzers(List<HttpAnalyzer> analyzers);

	List<HttpInfo> getHttpInfo();

	int percentId();

	/**
	 * The boxed Boolean allows null besides true and false.
	 */
	Boolean isFilterExecuted();

	void setFilterExecuted(Boolean filterExecuted);

	RequestContent getContent();
}
