// Stand-in for the maker's common library: a cache of text values by key in a key-value store.
package com.pf.common.cache.provider;

public abstract class KeyedStringCacheProvider extends KeyedCacheProvider {
    public String get(String key) {
        return getText(key);
    }

    public void put(String key, String value) {
        putText(key, value);
    }
}
