/*
 * Holds one LicenseCheckContext per thread, so code running inside a check can reach it without a
 * parameter. Callers set it before the work and clear it afterwards, as LicenseCheck does in a
 * finally block.
 */
package org.velriren.ee.license;

/**
 * Binds the {@link LicenseCheckContext} of the check running on this thread, for the thread local
 * license source
 */
public final class LicenseContextHolder {

	private static final ThreadLocal<LicenseCheckContext> CONTEXT = new ThreadLocal<LicenseCheckContext>();

	private LicenseContextHolder() {
	}

	public static LicenseCheckContext getContext() {
		return CONTEXT.get();
	}

	public static void setContext(LicenseCheckContext context) {
		CONTEXT.set(context);
	}

	public static void clearContext() {
		CONTEXT.remove();
	}
}
