/*
 * An unchecked exception for this library's errors, with constructors for a message, a cause, or
 * both.
 */
package org.velriren.ee.commons;

public class HDIVCommonsException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public HDIVCommonsException(String message, Throwable cause) {
    super(message, cause);

  }

  public HDIVCommonsException(String message) {
    super(message);
  }

  public HDIVCommonsException(Throwable cause) {
    super(cause);
  }

}
