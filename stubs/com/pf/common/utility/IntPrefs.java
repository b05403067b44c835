// Stand-in for the maker's common library: a named preference store on SharedPreferences.
package com.pf.common.utility;

public class IntPrefs extends KeyValuePreferences {
    public IntPrefs(String name) {
        super(name);
    }
}
