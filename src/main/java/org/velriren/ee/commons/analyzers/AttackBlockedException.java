/*
 * SecurityException form of a blocked attack, carrying the same info string and captcha flag as
 * AttackBlockedError. Static helpers find an AttackBlocked in a throwable and rethrow one as its
 * concrete type.
 */
package org.velriren.ee.commons.analyzers;

import java.util.concurrent.Callable;

import org.velriren.ee.commons.ThrowableUtils;

public class AttackBlockedException extends SecurityException implements Callable<String>, AttackBlocked {

    private static final long serialVersionUID = 1925061037899270505L;

    private final String info;

    private boolean withCaptcha;

    public AttackBlockedException(final String message, final String info) {
        super(message);
        this.info = info;
    }

    @Override
    public String call() throws Exception {
        return info;
    }

    public static AttackBlocked attack(final Throwable e) {
        // The result of ThrowableUtils.is is cast to AttackBlocked, and isAttack treats a null
        // result as no attack.
        return (AttackBlocked) ThrowableUtils.is(e, AttackBlocked.class);
    }

    public static void throwAttack(final AttackBlocked e) {
        // Only the two concrete types are thrown; any other AttackBlocked implementation makes
        // this method return normally.
        if (e instanceof AttackBlockedException) {
            throw (AttackBlockedException) e;
        }
        if (e instanceof AttackBlockedError) {
            throw (AttackBlockedError) e;
        }
    }

    public static boolean isAttack(final Throwable e) {
        return AttackBlockedException.attack(e) != null;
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
