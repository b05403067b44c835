// Stand-in for the maker's common library: a cache of one text value in a CachePreference.
package com.pf.common.cache.provider;

import com.pf.common.cache.CachePreference;

public abstract class StringPreferenceCacheProvider extends CacheProvider {
    private CachePreference preference;

    protected abstract CachePreference createPreference();

    protected final synchronized CachePreference getPreference() {
        if (preference == null) {
            preference = createPreference();
        }
        return preference;
    }

    public String get() {
        return getPreference().get();
    }

    public void put(String value) {
        getPreference().put(value);
    }

    @Override
    public String read() {
        return get();
    }

    @Override
    public void write(String value) {
        put(value);
    }

    @Override
    public void clear() {
        getPreference().clear();
    }

    /** Keeps the value but makes it count as expired. */
    public void invalidate() {
        getPreference().invalidate();
    }
}
