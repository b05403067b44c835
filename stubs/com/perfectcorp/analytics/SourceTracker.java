// Stand-in for the maker's install/session source tracker, written from the app's call sites: keeps the
// values in memory and in the app's preferences (analytics recorded locally, nothing sent).
package com.perfectcorp.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.pf.common.AppContext;

public final class SourceTracker {
    private static volatile String sessionSource = "";
    private static volatile String sessionSourceId = "";
    private static volatile String sourceType = "";

    private SourceTracker() {
    }

    private static SharedPreferences prefs() {
        return AppContext.get().getSharedPreferences("source_tracker", Context.MODE_PRIVATE);
    }

    public static String getInitialSource() {
        return prefs().getString("initial_source", "");
    }

    public static void setInitialSource(String source) {
        prefs().edit().putString("initial_source", source == null ? "" : source).apply();
    }

    public static String getInitialId() {
        return prefs().getString("initial_id", "");
    }

    public static void setInitialId(String id) {
        prefs().edit().putString("initial_id", id == null ? "" : id).apply();
    }

    public static String getSessionSource() {
        return sessionSource;
    }

    /** Sets the session's source; its id is the source's type at that time. */
    public static void setSessionSource(String source) {
        sessionSource = source == null ? "" : source;
        sessionSourceId = sourceType;
    }

    public static String getSessionSourceId() {
        return sessionSourceId;
    }

    public static void setSourceType(String type) {
        sourceType = type == null ? "" : type;
    }
}
