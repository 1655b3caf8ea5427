package org.velriren.ee.commons.agent.services.sensitive.utils;

import org.velriren.ee.commons.function.Predicate;

/**
 * Always false, so nothing is ever classified by it.
 */
public class NoPredicate implements Predicate<String> {

    public boolean test(String t) {
        return false;
    }

}
