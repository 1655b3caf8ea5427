/*
 * A request checker whose requester identifiers are strings; it adds no methods of its own.
 */
package org.velriren.ee.commons.app.model;

public interface IpChecker extends RequestChecker<String> {
}
