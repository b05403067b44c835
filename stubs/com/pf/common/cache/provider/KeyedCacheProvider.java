// Stand-in for the maker's common library: the base of caches that keep values by key in a key-value store.
package com.pf.common.cache.provider;

import com.pf.common.utility.KeyValuePreferences;

import java.util.Set;
import java.util.TreeSet;

public abstract class KeyedCacheProvider extends CacheProvider {
    private KeyValuePreferences store;

    protected abstract KeyValuePreferences createStore();

    protected final synchronized KeyValuePreferences getStore() {
        if (store == null) {
            store = createStore();
        }
        return store;
    }

    /** Whether the value under the key may still be used. */
    protected boolean isValid(String key) {
        return true;
    }

    protected void onPut(String key) {
    }

    protected String getText(String key) {
        return isValid(key) ? getStore().getString(key, null) : null;
    }

    protected void putText(String key, String value) {
        getStore().putString(key, value);
        onPut(key);
    }

    public CacheInfo getInfo() {
        Set<String> keys = new TreeSet<>(getStore().getSharedPreferences().getAll().keySet());
        return new CacheInfo(getClass().getSimpleName(), keys);
    }

    @Override
    public String read() {
        throw new UnsupportedOperationException("keyed cache: use a keyed getter");
    }

    @Override
    public void write(String value) {
        throw new UnsupportedOperationException("keyed cache: use a keyed put");
    }

    @Override
    public void clear() {
        getStore().clear();
    }
}
