// Stand-in for the maker's rule-based notification manager: keeps the rules' configuration and domain;
// it schedules no notification and sends no request (there is no rule server here).
package com.perfectcorp.rulenotification;

import android.util.Log;

import com.pf.common.utility.RequestParams;

public final class RuleNotificationManager {
    private static volatile Object config;
    private static volatile String domain = "";
    private static volatile long lastModified;

    private RuleNotificationManager() {
    }

    public static void configure(Object ruleConfig, String ruleDomain) {
        config = ruleConfig;
        domain = ruleDomain == null ? "" : ruleDomain;
    }

    /** When the rules were last changed (0 when never). */
    public static long getLastModified() {
        return lastModified;
    }

    /** Drops the request: no rule server is reachable. */
    public static void sendRequest(RequestParams params) {
        Log.d("RuleNotification", "rule request not sent (no rule server): " + params);
    }
}
