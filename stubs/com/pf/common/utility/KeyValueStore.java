// Stand-in for the maker's common library: a named preference store on SharedPreferences.
package com.pf.common.utility;

public class KeyValueStore extends KeyValuePreferences {
    public KeyValueStore(String name) {
        super(name);
    }

    public void saveInt(String key, int value) {
        putInt(key, value);
    }

    public void saveString(String key, String value) {
        putString(key, value);
    }
}
