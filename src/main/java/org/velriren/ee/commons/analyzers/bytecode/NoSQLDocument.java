/*
 * Pairs an arbitrary document object with a tag naming the store it belongs to; both are fixed at
 * construction and only read afterwards.
 */
package org.velriren.ee.commons.analyzers.bytecode;

public class NoSQLDocument {
	private final Object document;
	private final Type type;

	public NoSQLDocument(Object document, Type type) {
		this.document = document;
		this.type = type;
	}

	/**
	 * @return the document
	 */
	public Object getDocument() {
		return document;
	}

	/**
	 * @return the type
	 */
	public Type getType() {
		return type;
	}

	public enum Type {
		MONGO_DB;
	}
}
