/*
 * Walks cause chains to find an exception of a given type. hdivHandle uses that search to decide
 * whether a caught throwable must keep propagating or may only be logged.
 */
package org.velriren.ee.commons;

import java.util.IdentityHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.velriren.ee.commons.analyzers.AnalyzerRequestException;
import org.velriren.ee.commons.analyzers.AttackBlocked;
import org.velriren.ee.commons.analyzers.AttackBlockedException;

public final class ThrowableUtils {

    private ThrowableUtils() {
    }

    /**
     * Returns the first throwable of the cause chain, t included, that is an instance of type; null
     * if there is none.
     */
    public static Throwable is(Throwable t, Class<?> type) {
        Map<Throwable, Boolean> seen = new IdentityHashMap<Throwable, Boolean>();
        // The identity set ends the walk at a throwable already seen, so a chain that loops, such
        // as A to B to A, stops after B.
        while (t != null && seen.put(t, Boolean.TRUE) == null) {
            if (type.isInstance(t)) {
                return t;
            }
            t = t.getCause();
        }
        return null;
    }

    /**
     * For catch-alls: a blocked attack, an analyzer's answer to the request and a
     * VirtualMachineError are rethrown, anything else is logged.
     */
    public static void hdivHandle(Logger logger, String message, Throwable t) {
        // Blocked attacks are checked before analyzer answers. An AnalyzerRequestException found
        // anywhere in the chain is thrown itself, unwrapped, while VirtualMachineError is tested
        // only on t.
        AttackBlocked attack = AttackBlockedException.attack(t);
        if (attack != null) {
            AttackBlockedException.throwAttack(attack);
        }
        AnalyzerRequestException answer = (AnalyzerRequestException) is(t, AnalyzerRequestException.class);
        if (answer != null) {
            throw answer;
        }
        if (t instanceof VirtualMachineError) {
            throw (VirtualMachineError) t;
        }
        logger.error(message, t);
    }
}
