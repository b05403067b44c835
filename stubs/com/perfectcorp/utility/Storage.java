// Stand-in for the maker's small key-value storage, written from the app's call sites: values are kept
// in the app's shared preferences (one file for account-scoped values, one for the rest).
package com.perfectcorp.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.pf.common.AppContext;

public final class Storage {
    private Storage() {
    }

    private static SharedPreferences prefs(boolean account) {
        return AppContext.get().getSharedPreferences(account ? "pf_storage_account" : "pf_storage",
                Context.MODE_PRIVATE);
    }

    /** The stored value, or null when there is none. */
    public static String read(boolean account, String key) {
        return prefs(account).getString(key, null);
    }

    public static void write(boolean account, String value, String key) {
        prefs(account).edit().putString(key, value).apply();
    }
}
