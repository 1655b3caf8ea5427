/*
 * Gives lazy, line-based access to the body of an HTTP request. get() creates one DataImpl on
 * first use and returns it afterwards. DataImpl reads the request input through inputParser, which
 * decodes it with a charset and passes each line to a callback. A callback stops the read early by
 * throwing the shared PARSE_END exception, which inputParser swallows. contains() keeps the body
 * in memory only while it stays within LONG_DATA characters; beyond that, it reads the input again
 * for each search.
 */
package org.velriren.ee.commons.analyzers.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.analyzers.RequestContent;
import org.velriren.ee.commons.function.Consumer;
import org.velriren.ee.commons.web.MediaType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestContentImpl implements RequestContent {

	private static final Logger logger = LoggerFactory.getLogger(RequestContent.class);

	/**
	 * Sentinel thrown by line callbacks to end a read early; inputParser recognises it by
	 * identity, so any other IllegalArgumentException still propagates.
	 */
	private static final IllegalArgumentException PARSE_END = new IllegalArgumentException();

	/**
	 * Limit on the buffered text in characters, counting the appended newlines: 100 * 1024 =
	 * 102400. It is not final, so code in the same package can change it.
	 */
	static int LONG_DATA = 100 * 1024;

	HttpRequest request;
	Data parsed;

	public RequestContentImpl(HttpRequest request) {
		super();
		this.request = request;
	}

	public Data get() {
		Data lparsed = parsed;
		if (lparsed == null) {
			parsed = new DataImpl();
			lparsed = parsed;
		}
		return lparsed;
	}

	/**
	 * A null name yields the platform default charset; Charset.forName throws for unknown or
	 * illegal names.
	 */
	private Charset getCharset(String charset) {
		if (charset == null) return Charset.defaultCharset();
		return Charset.forName(charset);
	}

	/**
	 * Charset precedence is the media type's charset, then the request's character encoding, then
	 * the platform default; for example, a media type without a charset and an encoding of "UTF-8"
	 * decodes as UTF-8.
	 */
	private void inputParser(Consumer<String> lineConsumer) {
		MediaType mediaType = request != null ? request.getMediaType() : null;
		String requestEncoding = request != null ? request.getCharacterEncoding() : null;
		Charset charset = mediaType != null && mediaType.getCharSet() != null ? mediaType.getCharSet()
				: getCharset(requestEncoding);

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(request.getInputStream(), charset))) {
			String theLine;
			while ((theLine = reader.readLine()) != null) {
				lineConsumer.accept(theLine);
			}
		} catch (final IOException e) {
			logger.warn("Error parsing input:{}", e.getMessage());
		} catch (IllegalArgumentException e) {
			if (e != PARSE_END) throw e;
		}
	}



	class DataImpl implements Data {


		/**
		 * Once set, this stays true, so initializeIfNeeded never buffers again and contains always
		 * falls back to a streaming search.
		 */
		boolean tooLongData;
		String data;

		/**
		 * Reads the whole body with no size limit and caches it. Every line, including the last,
		 * gets a '\n', so "a\r\nb" becomes "a\nb\n".
		 */
		public String asString() {
			if (data != null) return data;
			StringBuilder sb = new StringBuilder();
			inputParser(l -> sb.append(l).append('\n'));
			data = sb.toString();
			return data;
		}

		public boolean contains(String text) {
			initializeIfNeeded();
			// After initialisation, data is null only when the body exceeded LONG_DATA.
			return data == null ? containsParsing(text) : data.contains(text);
		}



		private void initializeIfNeeded() {
			if (data == null && !tooLongData) {
				StringBuilder sb = new StringBuilder();
				inputParser(l -> {
					sb.append(l).append('\n');
					// The check runs after each append: 102400 characters is kept, while 102401
					// aborts the read and discards the buffer.
					if (sb.length() > LONG_DATA) {
						tooLongData = true;
						throw PARSE_END;
					}
				});
				if (!tooLongData) {
					data = sb.toString();
				}
			}
		}

		private boolean containsParsing(String text) {
			// A one-element array lets the lambda report a match, because it cannot assign a local
			// variable.
			boolean[] value = new boolean[1];
			inputParser(l -> {
				if (l.contains(text)) {
					value[0] = true;
					throw PARSE_END;
				}
			});
			return value[0];
		}
	}

}
