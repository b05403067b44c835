// Stand-in for the community module's preference access: the same preferences file as BcPreferences.
package com.cyberlink.beautycircle;

import android.content.SharedPreferences;

public final class PreferenceStore {
    private PreferenceStore() {
    }

    public static SharedPreferences getPreferences() {
        return BcPreferences.getInstance().getPreferences();
    }
}
