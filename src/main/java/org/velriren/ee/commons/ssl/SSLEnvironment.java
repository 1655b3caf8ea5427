/*
 * Maps an SSLAddress to the SSLConfiguration that applies to it.
 */
package org.velriren.ee.commons.ssl;

public interface SSLEnvironment {

    SSLConfiguration getHostConfiguration(SSLAddress address);
}
