// Stand-in for the maker's common library: SharedPreferences kept in a SQLite table, one table per name.
package com.pf.common.utility;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pf.common.AppContext;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class DatabaseSharedPreferences implements SharedPreferences {
    private static final String DB_NAME = "pf_database_preferences.db";
    private static final Map<String, DatabaseSharedPreferences> INSTANCES = new ConcurrentHashMap<>();
    private static SQLiteOpenHelper helper;

    private final String table;
    private final Map<String, Object> values = new HashMap<>();
    /**
     * Listeners are held strongly here, unlike Android's SharedPreferences, which keeps them in a
     * weak map so that a listener nothing else references can be collected.
     */
    private final List<OnSharedPreferenceChangeListener> listeners = new ArrayList<>();

    private DatabaseSharedPreferences(String name) {
        table = "p_" + Integer.toHexString(name.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9]", "_");
        SQLiteDatabase db = db();
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (k TEXT PRIMARY KEY, t TEXT, v TEXT)");
        try (Cursor c = db.query(table, new String[]{"k", "t", "v"}, null, null, null, null, null)) {
            while (c.moveToNext()) {
                values.put(c.getString(0), decode(c.getString(1), c.getString(2)));
            }
        }
    }

    private static synchronized SQLiteDatabase db() {
        if (helper == null) {
            helper = new SQLiteOpenHelper(AppContext.get(), DB_NAME, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return helper.getWritableDatabase();
    }

    public static DatabaseSharedPreferences get(String name) {
        return INSTANCES.computeIfAbsent(name, DatabaseSharedPreferences::new);
    }

    public static DatabaseSharedPreferences create(String name) {
        return get(name);
    }

    private static Object decode(String type, String v) {
        switch (type) {
            case "i": return Integer.valueOf(v);
            case "l": return Long.valueOf(v);
            case "f": return Float.valueOf(v);
            case "b": return Boolean.valueOf(v);
            case "set":
                Set<String> set = new HashSet<>();
                try {
                    JSONArray a = new JSONArray(v);
                    for (int i = 0; i < a.length(); i++) {
                        set.add(a.getString(i));
                    }
                } catch (JSONException e) {
                    Log.w("DatabaseSharedPreferences", "bad set " + v, e);
                }
                return set;
            default: return v;
        }
    }

    private static String typeOf(Object o) {
        return o instanceof Integer ? "i" : o instanceof Long ? "l" : o instanceof Float ? "f"
                : o instanceof Boolean ? "b" : o instanceof Set ? "set" : "s";
    }

    private static String encode(Object o) {
        return o instanceof Set ? new JSONArray((Set<?>) o).toString() : String.valueOf(o);
    }

    @Override
    public synchronized Map<String, ?> getAll() {
        return new HashMap<>(values);
    }

    @SuppressWarnings("unchecked")
    private synchronized <T> T read(String key, T def) {
        Object v = values.get(key);
        return v == null ? def : (T) v;
    }

    @Override
    public String getString(String key, String def) {
        return read(key, def);
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> def) {
        Set<String> v = read(key, def);
        return v == null ? null : new HashSet<>(v);
    }

    @Override
    public int getInt(String key, int def) {
        return read(key, def);
    }

    @Override
    public long getLong(String key, long def) {
        return read(key, def);
    }

    @Override
    public float getFloat(String key, float def) {
        return read(key, def);
    }

    @Override
    public boolean getBoolean(String key, boolean def) {
        return read(key, def);
    }

    @Override
    public synchronized boolean contains(String key) {
        return values.containsKey(key);
    }

    @Override
    public Editor edit() {
        return new DbEditor();
    }

    @Override
    public synchronized void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) {
        listeners.add(l);
    }

    @Override
    public synchronized void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) {
        listeners.remove(l);
    }

    private final class DbEditor implements Editor {
        private final Map<String, Object> changes = new HashMap<>();
        private boolean clear;

        @Override
        public Editor putString(String key, String value) {
            changes.put(key, value);
            return this;
        }

        @Override
        public Editor putStringSet(String key, Set<String> value) {
            changes.put(key, value == null ? null : new HashSet<>(value));
            return this;
        }

        @Override
        public Editor putInt(String key, int value) {
            changes.put(key, value);
            return this;
        }

        @Override
        public Editor putLong(String key, long value) {
            changes.put(key, value);
            return this;
        }

        @Override
        public Editor putFloat(String key, float value) {
            changes.put(key, value);
            return this;
        }

        @Override
        public Editor putBoolean(String key, boolean value) {
            changes.put(key, value);
            return this;
        }

        @Override
        public Editor remove(String key) {
            changes.put(key, null);
            return this;
        }

        @Override
        public Editor clear() {
            clear = true;
            return this;
        }

        @Override
        public boolean commit() {
            List<OnSharedPreferenceChangeListener> toTell;
            synchronized (DatabaseSharedPreferences.this) {
                SQLiteDatabase db = db();
                db.beginTransaction();
                try {
                    if (clear) {
                        db.delete(table, null, null);
                        values.clear();
                    }
                    for (Map.Entry<String, Object> e : changes.entrySet()) {
                        if (e.getValue() == null) {
                            db.delete(table, "k = ?", new String[]{e.getKey()});
                            values.remove(e.getKey());
                        } else {
                            ContentValues cv = new ContentValues();
                            cv.put("k", e.getKey());
                            cv.put("t", typeOf(e.getValue()));
                            cv.put("v", encode(e.getValue()));
                            db.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                            values.put(e.getKey(), e.getValue());
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                toTell = new ArrayList<>(listeners);
            }
            // Listeners run on the committing thread for every key that was put or removed, even
            // when the value is unchanged or the key was absent. Android's SharedPreferences
            // instead calls them on the main thread, and only for keys whose value changed.
            for (OnSharedPreferenceChangeListener l : toTell) {
                for (String key : changes.keySet()) {
                    l.onSharedPreferenceChanged(DatabaseSharedPreferences.this, key);
                }
            }
            return true;
        }

        @Override
        public void apply() {
            // Here apply writes to the database before it returns, unlike Android's
            // SharedPreferences, whose apply updates memory at once and writes to disk in the
            // background.
            commit();
        }
    }
}
