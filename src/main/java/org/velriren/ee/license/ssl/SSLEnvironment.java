/*
 * Maps an SSLAddress to the SSLConfiguration that applies to connections made to it.
 */
package org.velriren.ee.license.ssl;

public interface SSLEnvironment {
    public SSLConfiguration getHostConfiguration(SSLAddress address);
}
