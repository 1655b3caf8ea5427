/*
 * Single-method contract: update takes and returns an element of type E.
 */
package org.velriren.ee.commons.app;

public interface Holder<E> {
	
	E update(E elem);

}
