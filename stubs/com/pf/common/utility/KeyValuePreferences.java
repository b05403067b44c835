// Stand-in for the maker's common library: a named key-value store on SharedPreferences.
package com.pf.common.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.pf.common.AppContext;

import java.util.Arrays;
import java.util.Set;

public class KeyValuePreferences {
    private final String name;
    private volatile SharedPreferences prefs;
    private volatile Context owner;

    /** A store in the application's SharedPreferences file of that name, opened on first use. */
    public KeyValuePreferences(String name) {
        this.name = name;
    }

    public KeyValuePreferences(SharedPreferences prefs) {
        this.name = null;
        this.prefs = prefs;
    }

    public SharedPreferences getSharedPreferences() {
        Context app = name != null ? AppContext.get() : null;
        if (prefs == null || app != owner) { // a new Application (process) opens its own file
            owner = app;
            prefs = app.getSharedPreferences(name, Context.MODE_PRIVATE);
        }
        return prefs;
    }

    public SharedPreferences.Editor edit() {
        return getSharedPreferences().edit();
    }

    public boolean contains(String key) {
        return getSharedPreferences().contains(key);
    }

    public String getString(String key, String def) {
        return getSharedPreferences().getString(key, def);
    }

    public int getInt(String key, int def) {
        return getSharedPreferences().getInt(key, def);
    }

    public long getLong(String key, long def) {
        return getSharedPreferences().getLong(key, def);
    }

    public boolean getBoolean(String key, boolean def) {
        return getSharedPreferences().getBoolean(key, def);
    }

    public Set<String> getStringSet(String key, Set<String> def) {
        return getSharedPreferences().getStringSet(key, def);
    }

    public void putString(String key, String value) {
        edit().putString(key, value).apply();
    }

    public void putInt(String key, int value) {
        edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        edit().putLong(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        edit().putBoolean(key, value).apply();
    }

    public void putStringSet(String key, Set<String> value) {
        edit().putStringSet(key, value).apply();
    }

    public void put(String key, long value) {
        putLong(key, value);
    }

    public void put(String key, boolean value) {
        putBoolean(key, value);
    }

    public void remove(String... keys) {
        removeAll(Arrays.asList(keys));
    }

    public void removeAll(Iterable<String> keys) {
        SharedPreferences.Editor e = edit();
        for (String k : keys) {
            e.remove(k);
        }
        e.apply();
    }

    public void clear() {
        edit().clear().apply();
    }

    /** Clears and writes to storage before returning. */
    public boolean clearRightNow() {
        return edit().clear().commit();
    }
}
