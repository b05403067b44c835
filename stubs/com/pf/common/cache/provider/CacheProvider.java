// Stand-in for the maker's common library: a cache of one text value; subclasses say where it is kept.
package com.pf.common.cache.provider;

import com.pf.common.cache.CacheStore;

public abstract class CacheProvider {
    private CacheStore store;

    /** Where the value is kept; providers that keep it elsewhere override read, write and clear. */
    protected CacheStore createCacheStore() {
        throw new UnsupportedOperationException(getClass().getName() + " has no CacheStore");
    }

    protected final synchronized CacheStore getCacheStore() {
        if (store == null) {
            store = createCacheStore();
        }
        return store;
    }

    /** The cached text, or null. */
    public String read() {
        return getCacheStore().get();
    }

    public void write(String value) {
        getCacheStore().put(value);
    }

    public void clear() {
        getCacheStore().evict();
    }

    /** The cached text, or null (the name the cache helpers use). */
    public String getCachedValue() {
        return read();
    }

    public void putCachedValue(String value) {
        write(value);
    }
}
