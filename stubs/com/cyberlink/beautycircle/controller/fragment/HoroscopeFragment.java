// Stand-in for the community module's horoscope page state: whether it is unlocked and when it was last opened (kept in preferences).
package com.cyberlink.beautycircle.controller.fragment;

import com.cyberlink.beautycircle.BcPreferences;

public final class HoroscopeFragment {
    private static final String PREF_UNLOCKED = "HOROSCOPE_UNLOCKED";
    private static final String PREF_LAST_OPEN = "HOROSCOPE_LAST_OPEN_TIME";

    private HoroscopeFragment() {
    }

    public static boolean isUnlocked() {
        return BcPreferences.getInstance().getBoolean(PREF_UNLOCKED, false);
    }

    /** Milliseconds since the epoch of the last time the page was opened; 0 if never. */
    public static long getLastOpenTime() {
        return BcPreferences.getInstance().getLong(PREF_LAST_OPEN, 0L);
    }
}
