/*
 * Builds the header-based parts of an HTTP response on top of the header methods, getHeaderNames
 * and a raw byte writer supplied by subclasses. Content type and encoding are read from headers.
 * The charset is parsed out of or spliced into Content-Type. Content and stream writes all end up
 * in writeToReal(byte[]).
 */
package org.velriren.ee.commons.analyzers.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.velriren.ee.commons.IOUtils;
import org.velriren.ee.commons.LoggingUtils;
import org.velriren.ee.commons.agent.services.Logger;
import org.velriren.ee.commons.analyzers.HttpResponse;
import org.velriren.ee.commons.analyzers.ResponseContent;

public abstract class BaseHttpResponseAdapter implements HttpResponse {
	private static final String CHARSET = "charset=";
	protected static final Logger logger = LoggingUtils.getLogger("HttpResponse");

	@Override
	public String getContentEncoding() {
		return getHeader("Content-Encoding");
	}

	@Override
	public String getContentType() {
		return getHeader("Content-Type");
	}

	public void setContentType(String contentType) {
		header("Content-Type", contentType);
	}

	@Override
	public String getCharacterEncoding() {
		String contentType = getContentType();
		// Used when there is no Content-Type or no charset parameter; text/html; charset=UTF-8;
		// q=1 gives UTF-8, while text/html gives ISO-8859-1.
		String charEncod = "ISO-8859-1";
		if (contentType != null) {
			int charsetIndex = contentType.indexOf(CHARSET);
			if (charsetIndex >= 0) {
				int charsetEnd = contentType.indexOf(";", charsetIndex);
				charEncod = contentType.substring(charsetIndex + CHARSET.length(), charsetEnd >= 0 ? charsetEnd : contentType.length());
			}
		}
		return charEncod;
	}

	/**
	 * Replaces or appends the charset of the current content type.
	 */
	public void setCharacterEncoding(String contentType) {
		String type = getContentType();
		// With no Content-Type header nothing is written, so the requested charset is dropped.
		if (type != null) {
			int charsetIndex = type.indexOf(CHARSET);
			if (charsetIndex >= 0) {
				int charsetEnd = type.indexOf(';', charsetIndex);
				// Only the value between charset= and the next semicolon changes: text/html;
				// charset=ISO-8859-1; q=1 with UTF-8 becomes text/html; charset=UTF-8; q=1.
				type = type.substring(0, charsetIndex + CHARSET.length()) + contentType + (charsetEnd >= 0 ? type.substring(charsetEnd) : "");
			}else
				type = type + "; " + CHARSET + contentType;
			setContentType(type);
		}
	}

	@Override
	public final List<HttpInfo> getHttpInfo() {
		List<HttpInfo> list = new ArrayList<>();
		HttpInfo info = new HttpInfo("Response Headers");
		Collection<String> headerNames = getHeaderNames();
		for (String hName : headerNames) {
			// One pair per header name, holding the value getHeader returns.
			info.getValues().add(new HttpInfo.HttpInfoPair(hName, getHeader(hName)));
		}
		list.add(info);
		return list;
	}

	protected abstract Collection<String> getHeaderNames();

	@Override
	public void writeToReal(ResponseContent content) {
		writeToReal(content.toByteArray());
	}

	@Override
	public void writeToReal(InputStream in) {
		try {
			// Each object handed over by IOUtils.copy is cast to byte[]; an IOException is only
			// logged, so the caller never learns of a partial write.
			IOUtils.copy(in, o -> writeToReal((byte[]) o));
		} catch (IOException e) {
			logger.info("Error writing inputstream", e);
		}
	}

	protected abstract void writeToReal(byte[] bytes);

	@Override
	public void allowCORS() {
		header("Access-Control-Allow-Origin", "*");
		header("Access-Control-Allow-Methods", "GET, POST, DELETE, PUT");
		header("Access-Control-Allow-Headers", "Content-Type, Access-Control-Allow-Headers, Authorization, X-Requested-With, 0, 1");
	}
}
