/*
 * Fetches per-application configuration as JSON over HTTP and keeps a per-application cache file
 * on disk to fall back on when the request fails. read builds an address from the base URL, the
 * application name and an optional timestamp, sends a GET, and passes the payload to
 * parseResponse. parseResponse turns the payload into a map and keeps the cache in step: it
 * deletes the file when the payload equals what send last posted, and rewrites it when the payload
 * differs from what was last saved. The instance maps and set are keyed by application name and
 * shared across these calls.
 */
package org.velriren.ee.commons.config;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.velriren.ee.commons.Assert;
import org.velriren.ee.commons.HDIVCommonsException;
import org.velriren.ee.commons.IOUtils;
import org.velriren.ee.commons.StringUtils;
import org.velriren.ee.commons.app.services.HdivConfigFacade;
import org.velriren.ee.commons.client.ConsoleConnectionManager;
import org.velriren.ee.commons.client.HttpMethod;
import org.velriren.ee.commons.client.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpHdivConfigReader implements HdivConfigReader {

	private final String url;

	/**
	 * Formats to year through milliseconds as 17 digits, followed by the zone offset, for example
	 * "+0100".
	 */
	private final DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSSZ");

	private final ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * Holds one file per application, named application plus ".config", written by saveConfig and
	 * read back by readConfig.
	 */
	private static final File CONFIG_DIR = ConfigProperty.fileOnConfigDir("applicationConfig");

	/**
	 * Last configuration each application posted through send, compared against fetched payloads
	 * in parseResponse.
	 */
	private final Map<String, String> originalConfigurations = new HashMap<String, String>();
	/**
	 * Last payload written to each application's cache file by this instance, so identical
	 * payloads are not written again.
	 */
	private final Map<String, String> savedConfiguration = new HashMap<String, String>();
	/**
	 * Applications listed here get the request failure rethrown, with no fallback to the cache
	 * file.
	 */
	private final Set<String> firstApplicationCheck = new HashSet<String>();

	private static final Logger logger = LoggerFactory.getLogger(HdivConfigFacade.class.getSimpleName());

	public HttpHdivConfigReader(String url) {
		Assert.hasText(url);
		this.url = url;
	}

	@Override
	public Map<String, Object> read(String application, Date modificationDate) {
		String response;
		try {
			// A GET carries no body, so the content is null.
			response = process(createAddressUrl(application, modificationDate), null, HttpMethod.GET);
		}
		catch (HDIVCommonsException e) {
			if (firstApplicationCheck.contains(application)) {
				throw e;
			}
			// readConfig returns null when the file is missing or can't be read; the original
			// request failure is then rethrown.
			response = readConfig(application);
			if (response == null) {
				throw e;
			}
		}

		return parseResponse(application, response);
	}

	/**
	 * With base "base" and application "app", this gives "base/api/hdiv-config/app/" plus the
	 * formatted date, or only the trailing slash when the date is null.
	 */
	protected String createAddressUrl(String application, Date modificationDate) {
		StringBuilder builder = new StringBuilder(64);
		builder.append(url).append("/api/hdiv-config/").append(application).append('/');
		if (modificationDate != null) {
			builder.append(dateFormat.format(modificationDate));
		}
		return builder.toString();
	}

	protected Map<String, Object> parseResponse(String application, String response) {
		try {
			// A payload with no text yields an empty map and leaves the cache file and the saved
			// map untouched.
			if (StringUtils.hasText(response) == false) {
				return Collections.emptyMap();
			}
			else if (response.equals(originalConfigurations.get(application))) {
				appFile(application).delete();
			}
			else if (response.equals(savedConfiguration.get(application)) == false) {
				logger.info("Create cache file configuration is different");
				logger.info("Orig: " + originalConfigurations.get(application));
				logger.info("Curr: " + response);
				saveConfig(application, response);
				savedConfiguration.put(application, response);
			}

			// The cache is updated before parsing, so a payload that fails to parse can still have
			// been written to the file.
			return objectMapper.readValue(response, new TypeReference<Map<String, Object>>() {
			});
		}
		catch (JsonParseException e) {
			// Parse and mapping errors log the raw payload before wrapping. Other IO errors are
			// wrapped without logging.
			logger.error("Error parsing response:" + response);
			throw new HDIVCommonsException(e);
		}
		catch (JsonMappingException e) {
			logger.error("Error parsing response:" + response);
			throw new HDIVCommonsException(e);
		}
		catch (IOException e) {
			throw new HDIVCommonsException(e);
		}
	}

	@Override
	public void send(String application, String localHdivConfig) {
		// Recorded before the POST, so a later matching fetch deletes the cache file even if this
		// POST fails.
		originalConfigurations.put(application, localHdivConfig);
		process(createAddressUrl(application, null), localHdivConfig, HttpMethod.POST);
	}

	/**
	 * Every IOException from the request is wrapped in HDIVCommonsException, which is the type
	 * read catches to trigger the cache fallback.
	 */
	private String process(String address, String content, HttpMethod httpMethod) {
		try {
			HttpResponse response = ConsoleConnectionManager.processRequest(
					ConsoleConnectionManager.request().address(address).method(httpMethod).json(content).build());
			return response.getPayload();
		}
		catch (IOException e) {
			throw new HDIVCommonsException(e);
		}
	}

	/**
	 * listFiles returns null when the directory doesn't exist, and the loop guard then makes this
	 * a no-op.
	 */
	void cleanAll() {
		File[] files = CONFIG_DIR.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
	}

	File appFile(String application) {
		return new File(CONFIG_DIR, application + ".config");
	}

	void saveConfig(String application, String config) {
		// Creates the directory on the first save. Write failures are swallowed, so the file may
		// be missing or partly written.
		CONFIG_DIR.mkdirs();
		File appFile = appFile(application);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(appFile);
			org.velriren.ee.commons.IOUtils.write(config, out);
		}
		catch (Exception e) {
			// the cache file is optional, failures are ignored
		}
		finally {
			IOUtils.closeQuietly(out);
		}
	}

	String readConfig(String application) {
		File appFile = appFile(application);

		if (appFile.exists()) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(appFile);
				return org.velriren.ee.commons.IOUtils.toString(in);
			}
			catch (Exception e) {
				return null;
			}
			finally {
				IOUtils.closeQuietly(in);
			}
		}
		return null;
	}
}
