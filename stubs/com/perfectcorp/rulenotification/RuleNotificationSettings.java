// Stand-in for the maker's rule-based notification settings: whether the user turned them off.
package com.perfectcorp.rulenotification;

public final class RuleNotificationSettings {
    private static volatile boolean disabled;

    private RuleNotificationSettings() {
    }

    public static void setDisabled(boolean value) {
        disabled = value;
    }

    public static boolean isDisabled() {
        return disabled;
    }
}
