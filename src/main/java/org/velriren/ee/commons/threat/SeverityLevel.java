package org.velriren.ee.commons.threat;

/**
 * Three severity levels, plus minor problems which are grouped into one category
 */
public enum SeverityLevel {

  MINOR(3.9999, "#ababab"),
  LOW(6, "#ffd600"),
  MEDIUM(8, "#f1911f"),
  HIGH(Integer.MAX_VALUE, "#e10f21");

  private double threshold;
  private String color;

  SeverityLevel(double threshold, String color) {
    this.threshold = threshold;
    this.color = color;
  }

  public double getThreshold() {
    return threshold;
  }

  public String getColor() {
    return color;
  }

  /**
   * Returns the first level in declaration order whose threshold exceeds severity. For example,
   * 3.5 gives MINOR, 4 LOW, 7.9 MEDIUM and 8 HIGH; NaN gives HIGH.
   */
  public static SeverityLevel findBySeverity(double severity) {
    for (SeverityLevel severityLevel : values()) {
      if (severity < severityLevel.threshold) {
        return severityLevel;
      }
    }
    // if it doesn't match anyone, return the maximum one
    return HIGH;
  }}
