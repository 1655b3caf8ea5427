/*
 * Parses each distinct text once, keeps that master untouched and hands out cloneReset copies. If
 * two threads miss at the same time both parse; putIfAbsent keeps the first result, and each
 * thread still gets a clone.
 */
package org.velriren.ee.devtool;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Parsed templates keyed by their text. Each call returns a fresh copy, so toolbars can render
 * concurrently.
 */
public class MiniTemplatorCache {

	private final ConcurrentMap<String, MiniTemplator> cache = new ConcurrentHashMap<String, MiniTemplator>();

	public MiniTemplator get(MiniTemplator.TemplateSpecification spec) throws IOException {
		MiniTemplator templator = cache.get(spec.templateText);
		if (templator == null) {
			templator = MiniTemplator.parse(spec.templateText);
			cache.putIfAbsent(spec.templateText, templator);
		}
		return templator.cloneReset();
	}
}
