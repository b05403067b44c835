// Stand-in for the maker's rule-based notification bookkeeping: remembers the last session time.
package com.perfectcorp.rulenotification;

public final class RuleNotificationHelper {
    private static volatile long lastSessionTime;

    private RuleNotificationHelper() {
    }

    public static void setLastSessionTime(long time) {
        lastSessionTime = time;
    }

    public static long getLastSessionTime() {
        return lastSessionTime;
    }
}
