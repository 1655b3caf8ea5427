/*
 * Applies the windowed event limit to string keys as an IpChecker, always using the system clock.
 */
package org.velriren.ee.commons.analyzers;

import org.velriren.ee.commons.app.model.IpChecker;
import org.velriren.ee.commons.app.model.RequestCheckerStatus;

public class WindowTimeBasedRequestChecker extends WindowTimeBasedEventChecker<String> implements IpChecker {

    public WindowTimeBasedRequestChecker(final RequestCheckerStatus status) {
        super(status);
    }

}
