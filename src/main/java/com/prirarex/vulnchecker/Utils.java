/*
 * Date range filtering for log lines: either bound may be left open, and undated lines are let
 * through.
 */
package com.prirarex.vulnchecker;

import java.util.Date;

/**
 * Helpers of the vulnerability checker.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Whether date lies within from and to, both included. A null bound leaves that side open, and
     * a null date (a log line whose date could not be read) is always within.
     */
    public static boolean dateBetween(Date date, Date from, Date to) {
        if (date == null) {
            return true;
        }
        // Testing not-before and not-after keeps equal instants inside, so a date equal to from or
        // to passes.
        return (from == null || !date.before(from)) && (to == null || !date.after(to));
    }
}
