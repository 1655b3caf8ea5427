/*
 * Supplies the allowed values for an assertion from that assertion's values and args.
 * Implementations are named by class in TrustAssertion.options and built without arguments, and
 * NoOptions, the default, supplies none.
 */
package org.velriren.services;

import java.util.Collections;
import java.util.List;

/**
 * Source of allowed values for a TrustAssertion, built with its no-argument constructor.
 */
public interface Options<T> {

    /**
     * @param values the assertion's values
     * @param args the assertion's args
     */
    List<Suggest<T>> get(String[] values, Object... args);

    /**
     * Default: no options.
     */
    class NoOptions implements Options<Object> {
        @Override
        public List<Suggest<Object>> get(String[] values, Object... args) {
            // Collections.emptyList is immutable, so callers cannot add to the result.
            return Collections.emptyList();
        }
    }
}
