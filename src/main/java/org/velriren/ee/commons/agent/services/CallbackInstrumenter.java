/*
 * Declares hooks that attach a Consumer callback, named by class string, to a constructor or a
 * method.
 */
package org.velriren.ee.commons.agent.services;

import org.velriren.ee.commons.function.Consumer;

public interface CallbackInstrumenter {

    <T> void instrumentConstructor(final String fqcn, final Consumer<T> callback);

    void instrumentMethodForBoth(final String fqcn, final String method, final Consumer<Object[]> callback);

}
