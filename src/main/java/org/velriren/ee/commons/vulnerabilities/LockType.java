/*
 * Lists the two lock kinds, JAVA and FILE, accepted by setLockType.
 */
package org.velriren.ee.commons.vulnerabilities;

public enum LockType {
	JAVA, FILE;
}
