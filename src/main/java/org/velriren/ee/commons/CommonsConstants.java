/*
 * Holds a parameter-name constant and a default date pattern; the class is never instantiated.
 */
package org.velriren.ee.commons;

public class CommonsConstants {

  public static final String LAST_ANALIZER_CONFIG_DATE_PARAM = "LAST_ANALIZER_CONFIG_DATE_PARAM";

  public static final String DEFAULT_DATE_FORMAT = "yyyyMMddHHmmssSSSZ";

  private CommonsConstants() {
  }
}
