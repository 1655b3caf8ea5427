package org.velriren.ee.commons.analyzers.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.velriren.ee.commons.analyzers.HttpAnalyzer;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.analyzers.RequestContent;
import org.velriren.ee.commons.analyzers.Session;
import org.velriren.ee.commons.app.model.RequestInfo;
import org.velriren.ee.commons.function.BiFunction;
import org.velriren.ee.commons.web.MediaType;

/**
 * Minimal implementation of {@link HttpRequest} returning fixed default values.
 */
public class InmutableHttpRequest implements HttpRequest {

	@Override
	public <T> T getContext(String property) {
		// Always null because setContext stores nothing, so a caller such as writeBeforeClose
		// finds the attribute unset on every call.
		return null;
	}

	@Override
	public void setContext(String property, Object value) {
		// no-op
	}

	@Override
	public <T> T removeContext(String property) {
		return null;
	}

	@Override
	public String getUri() {
		return "unknown_uri";
	}

	@Override
	public String getUriWithoutContextPath() {
		// Empty, so a contains test such as HdivFilter's attack-path check never matches.
		return "";
	}

	@Override
	public String getContextPath() {
		return "";
	}

	@Override
	public String getMethod() {
		return "GET";
	}

	@Override
	public void setSessionAttribute(Session.SessionAttribute attribute, String mode) {
		// no-op
	}

	@Override
	public String getSessionAttribute(Session.SessionAttribute attribute) {
		return null;
	}

	@Override
	public void setRequest(Object request) {
		// no-op
	}

	@Override
	public String getHeader(String name) {
		return null;
	}

	@Override
	public Map<String, String[]> getHeaders() {
		return Collections.emptyMap();
	}

	@Override
	public String getAbsoluteUri() {
		return "http://localhost/";
	}

	@Override
	public RequestInfo getRequestInfo() {
		// Built from the fixed URI, with the remaining fields null.
		return new RequestInfo(getUri(), null, null, null);
	}

	@Override
	public String getQueryString() {
		return "";
	}

	@Override
	public String getServerName() {
		return null;
	}

	@Override
	public String getContentType() {
		return "text/plain";
	}

	@Override
	public MediaType getMediaType() {
		return MediaType.IMAGE_GIF;
	}

	@Override
	public int getContentLength() {
		return 0;
	}

	@Override
	public String getCharacterEncoding() {
		return "ISO-8859-1";
	}

	@Override
	public InputStream getInputStream() throws IOException {
		// A new empty stream on each call, consistent with getContentLength returning 0.
		return new ByteArrayInputStream(new byte[0]);
	}

	@Override
	public Map<String, String> getCookies() {
		return Collections.emptyMap();
	}

	@Override
	public void setProperty(String property, Object value) {
		// no-op
	}

	@Override
	public Object getProperty(String property) {
		return null;
	}

	@Override
	public boolean isUserInRole(String role) {
		return false;
	}

	@Override
	public void registerSessionCallback(BiFunction<String, Object[], Boolean> callBack) {
		// no-op
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		return Collections.emptyMap();
	}

	@Override
	public boolean isStaticRequest() {
		return true;
	}

	@Override
	public void removeParameter(String parameterName) {
		// no-op
	}

	@Override
	public void setAnalyzers(List<HttpAnalyzer> httpAnalyzers) {
		// no-op
	}

	@Override
	public List<HttpInfo> getHttpInfo() {
		return Collections.emptyList();
	}

	@Override
	public int percentId() {
		return 0;
	}

	@Override
	public Boolean isFilterExecuted() {
		// Returns null rather than Boolean.FALSE, so callers must check for null before unboxing.
		return null;
	}

	@Override
	public void setFilterExecuted(Boolean filterExecuted) {
		// no-op
	}

	@Override
	public RequestContent getContent() {
		// Each call returns a new RequestContentImpl wrapping this request.
		return new RequestContentImpl(this);
	}
}
