/*
 * Common view of blocked-attack throwables that carry a settable captcha flag.
 */
package org.velriren.ee.commons.analyzers;

public interface AttackBlocked {

	boolean isCaptcha();
	
	void withCaptcha();

}
