// Stand-in for the maker's common library: the cache types; JsonObjectCache is a cache of one JSON
// object (putJson, getJson, invalidateJson, clearJson).
package com.pf.common.a;

import com.pf.common.cache.provider.CacheProvider;

import org.json.JSONObject;

public final class CacheTypes {
    private CacheTypes() {
    }

    public abstract static class JsonObjectCache extends CacheProvider {
        public abstract void putJson(JSONObject json);

        public abstract JSONObject getJson();

        public abstract void invalidateJson();

        public abstract void clearJson();
    }
}
