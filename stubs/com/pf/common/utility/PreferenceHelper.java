// Stand-in for the maker's common library: a named preference store on SharedPreferences.
package com.pf.common.utility;

public class PreferenceHelper extends KeyValuePreferences {
    public PreferenceHelper(String name) {
        super(name);
    }
}
