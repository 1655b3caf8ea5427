/*
 * An empty class that declares no fields or methods.
 */
package org.velriren.ee.commons.agent.services.coverage;

public class CodeCoverageInfo {

}
