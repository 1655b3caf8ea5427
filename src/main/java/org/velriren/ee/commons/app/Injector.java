/*
 * Contract with resolve overloads for a class or an object, plus verify.
 */
package org.velriren.ee.commons.app;

public interface Injector {

	void resolve(Class<?> clazz);

	void resolve(Object obj);

	void verify();

}
