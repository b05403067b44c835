// Stand-in for the community module's point system: points belong to a signed-in account, so none are earned.
package com.cyberlink.beautycircle.utility;

public enum PointHelper {
    INSTANCE;

    /** Whether the point system is on; it needs a signed-in account. */
    public static boolean isPointSystemEnabled() {
        return AccountManager.getAccountToken() != null;
    }

    /** Notes an action; without an account it earns nothing and is only logged. */
    public void record(PointActionSetting action, long time, boolean notify) {
        android.util.Log.d("PointHelper", action + " at " + time + ": no account, no points");
    }
}
