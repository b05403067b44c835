// Stand-in for the maker's common library: a cache of JSON objects by key in a key-value store.
package com.pf.common.cache.provider;

import com.pf.common.utility.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class KeyedJsonCacheProvider extends KeyedCacheProvider {
    /** The object under the key, or null if missing, expired or unreadable. */
    public JSONObject get(String key) {
        String text = getText(key);
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            Log.w("KeyedJsonCacheProvider", "bad cached JSON for " + key, e);
            return null;
        }
    }

    public void put(String key, JSONObject json) {
        putText(key, json.toString());
    }
}
