/*
 * Error form of a blocked attack that carries a message plus a separate info string returned by
 * call(). Its captcha flag is set by withCaptcha and never cleared.
 */
package org.velriren.ee.commons.analyzers;

import java.util.concurrent.Callable;

public class AttackBlockedError extends Error implements Callable<String>, AttackBlocked {
	
	private static final long serialVersionUID = 1925061037899270505L;

	private final String info;

	private boolean withCaptcha;

	public AttackBlockedError(final String message, final String info){
		super(message);
		this.info = info;
	}
	
	@Override
	public String call() throws Exception {
		return info;
	}

	@Override
	public boolean isCaptcha() {
		return withCaptcha;
	}

	@Override
	public void withCaptcha() {
		withCaptcha = true;
	}
	
}
