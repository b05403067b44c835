// Stand-in for the maker's notification-click report: there is no report server here, so the click is
// recorded locally (in the log) and nothing is sent.
package com.perfectcorp.requests;

import android.util.Log;

public final class MakeupRequests {
    private MakeupRequests() {
    }

    public static void reportNotificationClick(String initialId) {
        Log.d("MakeupRequests", "notification click " + initialId);
    }
}
