/*
 * Implements the DevTool service by building a page helper for each call and feeding it request
 * context from ContextHolder, the product license from MainConfig and the application name. The
 * captcha path reads a try counter from the request and draws one or two random-text PNG images
 * with the shared SecureRandom. It then passes the images, base64-encoded, with the next counter
 * to Devtool.generateCaptcha. Apart from the random generator, all state lives only for the length
 * of one call.
 */
package org.velriren.ee.devtool;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.velriren.ee.commons.agent.services.DevTool;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.HttpDetails;
import org.velriren.ee.commons.app.model.DevtoolData;
import org.velriren.ee.commons.client.Vulnerabilities;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.config.main.MainConfig;
import org.velriren.ee.commons.threat.SourceCodeVulnerability;

/**
 * The {@link DevTool} service: hands each call to {@link Devtool}, {@link DevtoolDetails},
 * {@link DevtoolHttpDetails} and {@link DevtoolUtils}.
 */
public class DevToolImpl implements DevTool {

	static final String CAPTCHA_PARAM = "hdivCaptcha";

	static final String CAPTCHA_TRY_PARAM = "hdivCaptchaTry";

	/**
	 * Holds 32 symbols, 24 letters and 8 digits; I, O, 0 and 1 are left out.
	 */
	private static final String CAPTCHA_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

	private final Random random = new SecureRandom();

	@Override
	public String generateDetails(SourceCodeVulnerability sourceCodeVuln, UUID editorId) {
		return new DevtoolDetails(sourceCodeVuln, editorId).generateToolbar();
	}

	@Override
	public String generateToolbar(Configuration.DevtoolConfigurationBuilder config) {
		// The license and application name are set on the caller's builder here, overriding any
		// values it already held.
		return new Devtool(config.productLicense(MainConfig.getProductLicense()).appName(appName()).build())
				.generateToolbar();
	}

	@Override
	public String getDevToolInfo(String path) {
		DevtoolData data = ContextHolder.getDevtoolData();
		HttpRequest request = ContextHolder.getHttpRequest();
		// Missing context still yields a page: no devtool data gives a null list, and no request
		// gives an empty context path.
		return Devtool.getDevToolData(path, Configuration.builder()
				.devtoolData(data != null ? Collections.singletonList(data) : null)
				.contextPath(request != null ? request.getContextPath() : "")
				.appName(appName())
				.productLicense(MainConfig.getProductLicense())
				.build());
	}

	@Override
	public String generateAttackPage(String contextPath) {
		return Devtool.generateAttack(contextPath);
	}

	@Override
	public String generateAttackCaptchaPage(HttpRequest httpRequest) {
		// Only the value EASY, in any case, gives one image; any other value, or none, gives two.
		int images = "EASY".equalsIgnoreCase(ConfigProperty.CAPTCHA_LEVEL.getValue()) ? 1 : 2;
		List<String> base64Images = new ArrayList<String>(images);
		for (int i = 0; i < images; i++) {
			base64Images.add(drawCaptcha(randomText(5)));
		}
		// A request without a readable counter counts as 0, so the first page carries try 1. A
		// page sent back with the Base64 of "2" returns the Base64 of "3".
		int tryNumber = readTryNumber(httpRequest) + 1;
		String encodedTryNumber = Base64.getEncoder()
				.encodeToString(Integer.toString(tryNumber).getBytes(StandardCharsets.UTF_8));
		return Devtool.generateCaptcha(base64Images, CAPTCHA_PARAM, encodedTryNumber);
	}

	@Override
	public List<DevtoolData> getDevToolData(Vulnerabilities vuln, String appName) {
		return DevtoolUtils.getTraceFileDevtoolData(vuln, appName);
	}

	@Override
	public String generateHttpDetails(HttpDetails httpDetails, UUID editorId) {
		return new DevtoolHttpDetails(httpDetails, editorId).generateToolbar();
	}

	private static String appName() {
		Application app = ContextHolder.getApplication();
		return app != null ? app.getName() : null;
	}

	/**
	 * Only the first value of the try parameter counts; a null request, a null map or a missing
	 * value all give 0.
	 */
	private static int readTryNumber(HttpRequest request) {
		String[] values = request != null && request.getParameterMap() != null
				? request.getParameterMap().get(CAPTCHA_TRY_PARAM) : null;
		if (values == null || values.length == 0 || values[0] == null) {
			return 0;
		}
		try {
			return Integer.parseInt(new String(Base64.getDecoder().decode(values[0]), StandardCharsets.UTF_8));
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}

	private String randomText(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(CAPTCHA_CHARS.charAt(random.nextInt(CAPTCHA_CHARS.length())));
		}
		return sb.toString();
	}

	/**
	 * Draws the text with some noise lines and returns the PNG image in base64.
	 */
	String drawCaptcha(String text) {
		// 28 pixels per character plus 20 on each side: five characters give a 180 by 60 image.
		int width = 40 + text.length() * 28;
		int height = 60;
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, width, height);
			g.setStroke(new BasicStroke(1.5f));
			for (int i = 0; i < 8; i++) {
				// Line colours go up to 199 per channel but glyph colours only up to 119, which
				// keeps the text dark on the white background.
				g.setColor(new Color(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
				g.drawLine(random.nextInt(width), random.nextInt(height), random.nextInt(width), random.nextInt(height));
			}
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 32));
			for (int i = 0; i < text.length(); i++) {
				g.setColor(new Color(random.nextInt(120), random.nextInt(120), random.nextInt(120)));
				// Each glyph tilts by less than 0.3 radians either way and sits on a baseline
				// between 38 and 45 pixels.
				double angle = (random.nextDouble() - 0.5) * 0.6;
				int x = 20 + i * 28;
				int y = 42 + random.nextInt(8) - 4;
				g.rotate(angle, x, y);
				g.drawString(String.valueOf(text.charAt(i)), x, y);
				// Rotating back about the same point undoes the tilt, so each glyph gets only its
				// own angle.
				g.rotate(-angle, x, y);
			}
		} finally {
			g.dispose();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			// The checked IOException is rethrown unchecked, so callers need not declare it.
			throw new IllegalStateException(e);
		}
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}
}
