/*
 * Connects this server to the remote console. The constructor builds the endpoint address and two
 * tokens from its arguments and registers both tokens with ConsoleConnectionManager. subscribe
 * then POSTs the SubscriptionInfo, and update PUTs a ServerInfo; both send to that address under
 * the base token. Failures from either call go to handleException, which shares the
 * errorConnecting flag with them, so a run of failures is logged once and the next success re-arms
 * logging.
 */
package org.velriren.ee.commons.server;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.velriren.ee.commons.client.ConsoleConnectionManager;
import org.velriren.ee.commons.client.HttpClientUtils;
import org.velriren.ee.commons.client.HttpMethod;
import org.velriren.ee.commons.client.HttpResponse;
import org.velriren.ee.commons.config.main.MainConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultServerFacade implements ServerFacade {

	private static final Logger LOGGER = LoggerFactory.getLogger(ServerFacade.class.getSimpleName());

	private final String address;

	private final String baseToken;

	private final String fullToken;
	
	private final SubscriptionInfo serverInfo;

	/**
	 * Set by the first failure and cleared by any successful call; while it is set, further
	 * failures are not logged.
	 */
	private boolean errorConnecting = false;
	
	private final ObjectMapper objectMapper = new ObjectMapper();

	public DefaultServerFacade(String url, String serverName, String token) {
		this(url, serverName, null, token, null);
	}

	public DefaultServerFacade(String url, String serverName, String serverUUID, String token) {
		this(url, serverName, serverUUID, token, null);
	}

	public DefaultServerFacade(String url, String serverName, String serverUUID, String token, SubscriptionInfo serverInfo) {
		// For url U, serverName S and serverUUID X the address is U/api/server/S?serveruuid=X;
		// with a null UUID the query part is dropped.
		address = url + "/api/server/" + serverName + (serverUUID != null ? "?serveruuid=" + serverUUID : "");
		baseToken = token;
		ConsoleConnectionManager.setBaseToken(token);
		// The same inputs give T:S:X for token T, or T:S without a UUID; subscribe hands this
		// value back on success.
		fullToken = token + ":" + serverName + (serverUUID != null ? ":" + serverUUID : "");
		ConsoleConnectionManager.setToken(fullToken);
		this.serverInfo = serverInfo;
		LOGGER.info("Server {} subscribed.", serverName);
	}

	@Override
	public String subscribe() {
		try {
			HttpResponse response = ConsoleConnectionManager.processRequest(ConsoleConnectionManager.request()
					.securityToken(baseToken)
					.address(address)
					.method(HttpMethod.POST)
					.json(objectMapper, serverInfo)
					.build());
			LOGGER.info("HDIV_EE: Connected to remote console at: {}", address);
			String responsePayload = response.getPayload();
			// Only the exact payload LICENSED triggers a license check; a null payload is skipped.
			if (responsePayload != null && responsePayload.equals("LICENSED")) {
				LOGGER.info("HDIV_EE: Server autolicensed");
				MainConfig.checkLicense();
			}
			errorConnecting = false;
			return fullToken;
		} catch (Throwable e) {
			handleException(e);
		}
		return null;
	}

	@Override
	public String update(ServerInfo server) {
		try {
			HttpResponse response = ConsoleConnectionManager.processRequest(ConsoleConnectionManager.request()
					.securityToken(baseToken)
					.address(address)
					.method(HttpMethod.PUT)
					.json(objectMapper, server)
					.build());
			errorConnecting = false;
			return response.getPayload();
		} catch (Throwable e) {
			handleException(e);
		}
		return null;
	}

	private void handleException(Throwable e) {
		if (!errorConnecting) {
			errorConnecting = true;
			// A non-null result is logged by message only; otherwise the full stack trace is
			// logged at error level.
			Exception ex = HttpClientUtils.connectionError(e);
			if (ex != null) {
				LOGGER.info("ServerFacade: The connection to console is refused or fails | URL: {} Msg {}", address, ex.getMessage());
			} else {
				LOGGER.info("ServerFacade: The connection to console fails | URL: {}", address);
				LOGGER.error("Exception:", e);
			}
		}
	}

}
