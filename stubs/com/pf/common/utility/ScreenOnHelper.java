// Stand-in for the maker's common library: keeps the screen on while an activity is active, until
// the user has been idle for a while.
package com.pf.common.utility;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import java.util.Map;
import java.util.WeakHashMap;

public final class ScreenOnHelper {
    private static final long IDLE_MS = 2 * 60 * 1000L;
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static final Map<Activity, Runnable> RELEASES = new WeakHashMap<>();

    private ScreenOnHelper() {
    }

    public static void setActive(Activity activity, boolean active) {
        Runnable old = RELEASES.remove(activity);
        if (old != null) {
            HANDLER.removeCallbacks(old);
        }
        if (active) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            onUserInteraction(activity);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /** Restarts the idle time. */
    public static void onUserInteraction(final Activity activity) {
        Runnable old = RELEASES.get(activity);
        if (old != null) {
            HANDLER.removeCallbacks(old);
        }
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Runnable release = () -> activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        RELEASES.put(activity, release);
        HANDLER.postDelayed(release, IDLE_MS);
    }
}
