package org.velriren.ee.commons;

/**
 * spring-core's discoverer of parameter names from the class file's local variable table.
 */
public class LocalVariableTableParameterNameDiscoverer extends org.springframework.core.LocalVariableTableParameterNameDiscoverer {
}
