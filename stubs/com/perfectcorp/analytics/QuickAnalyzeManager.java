// Stand-in for the maker's quick analytics logger: records events locally (in the log) and sends nothing.
package com.perfectcorp.analytics;

import android.util.Log;

import java.util.Map;

public final class QuickAnalyzeManager {
    private QuickAnalyzeManager() {
    }

    public static void logEvent(String name, Map<String, String> params) {
        Log.d("QuickAnalyze", "event " + name + (params == null ? "" : " " + params));
    }
}
