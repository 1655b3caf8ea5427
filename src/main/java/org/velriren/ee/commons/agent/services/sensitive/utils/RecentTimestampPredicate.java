package org.velriren.ee.commons.agent.services.sensitive.utils;

import org.velriren.ee.commons.StringUtils;
import org.velriren.ee.commons.agent.services.Clock;
import org.velriren.ee.commons.function.Predicate;

/**
 * This Predicate returns true when the test string is a millisecond timestamp
 * with 12 or 13 digits and it's "not too far" from now.
 */
public final class RecentTimestampPredicate implements Predicate<String> {

    /** 10 minutes in milliseconds */
    public static final long DEFAULT_THRESHOLD_MILLIS = 10*60*1000L;

    /**
     * Uses the system clock and the ten-minute default threshold.
     */
    private static final RecentTimestampPredicate INSTANCE = new RecentTimestampPredicate();

    private final Clock clock;

    private final long thresholdMillis;

    public RecentTimestampPredicate() {
        this(Clock.SYSTEM, DEFAULT_THRESHOLD_MILLIS);
    }

    /**
     * @param clock Clock time provider
     * @param thresholdMillis acceptable absolute difference in milliseconds
     */
    public RecentTimestampPredicate(final Clock clock, final long thresholdMillis) {
        this.clock = clock;
        this.thresholdMillis = thresholdMillis;
    }

    public static RecentTimestampPredicate getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean test(final String t) {
        int len = t.length();
        // At most 13 digits, so the parsed value cannot overflow a long.
        if(len<12 || len>13){
            return false;
        }
        long result = 0;

        for (int i = 0; i < len; ++i) {
            final int n = StringUtils.asciiDigitToInt(t.charAt(i));
            // Any character other than an ASCII digit rejects the whole string.
            if(n==-1){
                return false;
            }
            result = 10 * result + n;
        }
        final long now = clock.now();
        // Inclusive and symmetric around now. With now = 1000000000000 and the default threshold,
        // values from 999999400000 to 1000000600000 pass.
        return Math.abs(now-result) <= thresholdMillis;
    }

}
