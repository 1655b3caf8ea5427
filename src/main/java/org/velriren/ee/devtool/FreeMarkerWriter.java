package org.velriren.ee.devtool;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateExceptionHandler;

import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders the devtool FreeMarker templates.
 */
public class FreeMarkerWriter {

	private static final Logger LOGGER = LoggerFactory.getLogger("FreeMarkerWriter");

	/**
	 * This pins FreeMarker behaviour to the library's default compatibility baseline.
	 */
	private final Configuration cfg = new Configuration(Configuration.DEFAULT_INCOMPATIBLE_IMPROVEMENTS);

	public FreeMarkerWriter() {

		// Templates load from the same classpath folder as the devtool HTML files.
		cfg.setClassForTemplateLoading(getClass(), DevtoolUtils.ORG_HDIV_EE_DEVTOOL);
		cfg.setDefaultEncoding("UTF-8");
		// Don't log exceptions inside FreeMarker that it will thrown at you anyway:
		cfg.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
	}

	/**
	 * Write a FreeMarker file
	 * 
	 * @param template
	 *            The name of the template
	 * @param model
	 *            The data model
	 * @return the rendered template output; errors are logged
	 */
	public String write(String template, Map<String, Object> model) throws RuntimeException {
		StringWriter writer = new StringWriter();
		write(template, model, writer);
		return writer.toString();
	}

	/**
	 * Failures, including a missing template, are logged and swallowed. The String-returning write
	 * then gives whatever was written before the failure, possibly an empty string.
	 */
	void write(String template, Map<String, Object> model, Writer writer) {
		try {
			Template temp = cfg.getTemplate(template);
			if (temp == null) {
				return;
			}
			temp.process(model, writer);
		} catch (Exception e) {
			LOGGER.error("Error writing", e);
		}
	}
}
