// Stand-in for the maker's common library: whether the user accepts push notifications.
package com.pf.common.push;

import com.pf.common.utility.KeyValuePreferences;

public final class PushSettings {
    private static final KeyValuePreferences PREFS = new KeyValuePreferences("com.pf.common.push.PushSettings");
    private static final String KEY_ENABLED = "ENABLED";

    private PushSettings() {
    }

    public static void setEnabled(boolean enabled) {
        PREFS.putBoolean(KEY_ENABLED, enabled);
    }
}
