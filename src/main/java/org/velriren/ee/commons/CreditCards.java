/*
 * Detects payment card numbers in text. A broad regex picks out candidate digit runs, separators
 * are stripped, and CreditCardType.detect decides. findCreditCardNumber returns the first
 * candidate that passes the optional ignore filter and detection, or null.
 */
package org.velriren.ee.commons;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.velriren.ee.commons.function.Predicate;

/**
 * Utilities to detect credit card numbers.
 */
public final class CreditCards {

  public static final int FLAG_DEFAULT = 0;

  public static final int FLAG_FILTER_TIMESTAMPS = 1;

  /**
   * Candidates are 13 to 19 digits, possibly separated by spaces or dashes and bounded by word
   * boundaries, e.g. "1234-5678-9012-3456".
   */
  private final static Pattern broadPattern = Pattern.compile("\\b\\d(?:[ -]*\\d){12,18}\\b");

  private CreditCards() {
    // not called
  }

  public static boolean isCreditCardNumber(final String input) {
    if (input == null) {
      return false;
    }
    // Dashes and spaces are removed so that detect sees the number without separators.
    CreditCardType type = CreditCardType.detect(input.replaceAll("-", "").replaceAll(" ", ""));
    return type != null;
  }

  public static CreditCardType checkCreditCardType(String input) {
    return CreditCardType.detect(input);
  }

  public static String findCreditCardNumber(String input) {
    return findCreditCardNumber(input, null);
  }

  public static String findCreditCardNumber(String input, Predicate<String> ignore) {
    if (input == null) {
      return null;
    }
    Matcher m = broadPattern.matcher(input);
    while (m.find()) {
      String match = m.group();
      if (ignore == null || !ignore.test(match)) {
        if (isCreditCardNumber(match)) {
          return match;
        }
      }
    }
    return null;
  }

}
