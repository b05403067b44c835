// Stand-in for the maker's common library: a cache of one JSON object in a CachePreference.
package com.pf.common.cache.provider;

import com.pf.common.a.CacheTypes;
import com.pf.common.cache.CachePreference;
import com.pf.common.utility.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonPreferenceCacheProvider extends CacheTypes.JsonObjectCache {
    private CachePreference preference;

    protected abstract CachePreference createPreference();

    protected final synchronized CachePreference getPreference() {
        if (preference == null) {
            preference = createPreference();
        }
        return preference;
    }

    /** The cached object, or null if missing, expired or unreadable. */
    public JSONObject get() {
        String text = getPreference().get();
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            Log.w("JsonPreferenceCacheProvider", "bad cached JSON", e);
            return null;
        }
    }

    public void put(JSONObject json) {
        getPreference().put(json.toString());
    }

    @Override
    public String read() {
        return getPreference().get();
    }

    @Override
    public void write(String value) {
        getPreference().put(value);
    }

    @Override
    public void clear() {
        getPreference().clear();
    }

    public void invalidate() {
        getPreference().invalidate();
    }

    @Override
    public JSONObject getJson() {
        return get();
    }

    @Override
    public void putJson(JSONObject json) {
        put(json);
    }

    @Override
    public void clearJson() {
        clear();
    }

    @Override
    public void invalidateJson() {
        invalidate();
    }
}
