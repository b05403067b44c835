// Stand-in for the maker's common library: a named preference store on SharedPreferences.
package com.pf.common.utility;

public class PreferenceStore extends KeyValuePreferences {
    public PreferenceStore(String name) {
        super(name);
    }
}
