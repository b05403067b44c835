// Stand-in for the camera library's switches (live makeup enabled, blocked or restricted device).
package com.pf.makeupcam.utility;

public final class MakeupCamUtils {
    public static boolean enabled = true;

    private MakeupCamUtils() {
    }

    public static boolean isBlocked() {
        return false;
    }

    public static boolean isRestricted() {
        return false;
    }
}
