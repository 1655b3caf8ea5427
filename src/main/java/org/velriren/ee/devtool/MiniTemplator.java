/*
 * Wraps one parsed library templator and forwards each call to it. Null values become empty
 * strings, and an IOException during output becomes an UncheckedIOException. Instances come only
 * from parse or cloneReset; MiniTemplatorCache keeps a parsed master and renders only on clones of
 * it.
 */
package org.velriren.ee.devtool;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Template of the devtool pages: a thin adapter over the MiniTemplator library
 * (org.bsc.util:minitemplator-repackaged). Variables are written ${name}, blocks
 * &lt;!-- $BeginBlock name --&gt; ... &lt;!-- $EndBlock name --&gt;. Setting an unknown variable or
 * adding an unknown block throws.
 */
public class MiniTemplator {

	/**
	 * The text of a template.
	 */
	public static class TemplateSpecification {
		/**
		 * This text is also the key in MiniTemplatorCache, so equal texts share one parse.
		 */
		public String templateText;
	}

	private final biz.source_code.miniTemplator.MiniTemplator templator;

	private MiniTemplator(biz.source_code.miniTemplator.MiniTemplator templator) {
		this.templator = templator;
	}

	static MiniTemplator parse(String templateText) throws IOException {
		// The text is encoded to UTF-8 and read back with the same charset, so non-ASCII
		// characters survive unchanged.
		return new MiniTemplator(biz.source_code.miniTemplator.MiniTemplator.builder().setCharset(StandardCharsets.UTF_8)
				.build(new ByteArrayInputStream(templateText.getBytes(StandardCharsets.UTF_8))));
	}

	public MiniTemplator cloneReset() {
		return new MiniTemplator(templator.cloneReset());
	}

	public boolean variableExists(String name) {
		return templator.variableExists(name);
	}

	public void setVariable(String name, Object value) {
		templator.setVariable(name, value == null ? "" : value.toString());
	}

	public void setVariable(String name, String value, boolean optional) {
		// The optional flag is passed to the library unchanged.
		templator.setVariable(name, value == null ? "" : value, optional);
	}

	public void setVariableEsc(String name, String value) {
		templator.setVariableEsc(name, value == null ? "" : value);
	}

	public void addBlock(String name) {
		templator.addBlock(name);
	}

	public String generateOutput() {
		try {
			return templator.generateOutput();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
