/*
 * Unchecked exception carrying a string, set at construction and read back through getToReturn.
 */
package org.velriren.ee.commons.threat;

public class RemediationException extends RuntimeException {

  private final String toReturn;

  public RemediationException(String toReturn) {
    this.toReturn = toReturn;
  }

  public String getToReturn() {
    return toReturn;
  }
}
