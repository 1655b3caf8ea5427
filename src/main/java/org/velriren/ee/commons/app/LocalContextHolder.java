/*
 * Package-private Holder of Context adding get, internalGet and a Transaction wrap.
 */
package org.velriren.ee.commons.app;

interface LocalContextHolder extends Holder<Context> {

	Context get();

	Context internalGet();

	Transaction wrap(Transaction transaction);

}
