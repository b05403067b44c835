// Stand-in for the maker's rule-based notification unit: remembers when the app was last stopped.
package com.perfectcorp.rulenotification;

public final class RuleNotificationUnit {
    private static volatile long lastStopTime;

    private RuleNotificationUnit() {
    }

    public static void setLastStopTime(long time) {
        lastStopTime = time;
    }

    public static long getLastStopTime() {
        return lastStopTime;
    }
}
