// Stand-in for the maker's common library: a key-value store on database-backed preferences.
package com.pf.common.utility;

import android.content.SharedPreferences;

public class DatabasePreferences extends KeyValuePreferences {
    public DatabasePreferences(SharedPreferences prefs) {
        super(prefs);
    }
}
