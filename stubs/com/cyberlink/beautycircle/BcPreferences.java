// Stand-in for the community module's preference store: the module's own shared preferences file (one of the files the app's preference reader lists).
package com.cyberlink.beautycircle;

import android.content.Context;
import android.content.SharedPreferences;

import com.pf.common.AppContext;

public final class BcPreferences {
    public static final String NAME = "BeautyCircle";
    private static volatile BcPreferences instance;

    private final SharedPreferences preferences;

    private BcPreferences(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static BcPreferences getInstance() {
        if (instance == null) {
            synchronized (BcPreferences.class) {
                if (instance == null) {
                    instance = new BcPreferences(AppContext.get());
                }
            }
        }
        return instance;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }
}
