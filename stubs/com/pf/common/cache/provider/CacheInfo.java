// Stand-in for the maker's common library: what a keyed cache holds.
package com.pf.common.cache.provider;

import java.util.Set;

public final class CacheInfo {
    public final String name;
    public final Set<String> keys;

    public CacheInfo(String name, Set<String> keys) {
        this.name = name;
        this.keys = keys;
    }

    public int size() {
        return keys.size();
    }

    @Override
    public String toString() {
        return name + " " + keys;
    }
}
