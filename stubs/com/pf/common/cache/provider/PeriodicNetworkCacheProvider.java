// Stand-in for the maker's common library: a keyed JSON cache whose entries expire after a period set
// per key.
package com.pf.common.cache.provider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public abstract class PeriodicNetworkCacheProvider extends KeyedJsonCacheProvider {
    private static final String TIME_SUFFIX = "_saved_time";
    private Map<String, Long> expirations;

    private synchronized Map<String, Long> expirations() {
        // Subclasses set expirations from createStore, which may run before this class's fields.
        if (expirations == null) {
            expirations = new ConcurrentHashMap<>();
        }
        return expirations;
    }

    protected void setExpiration(String key, long duration, TimeUnit unit) {
        expirations().put(key, unit.toMillis(duration));
    }

    @Override
    protected boolean isValid(String key) {
        Long period = expirations().get(key);
        if (period == null) {
            return true;
        }
        long age = System.currentTimeMillis() - getStore().getLong(key + TIME_SUFFIX, 0L);
        return age >= 0 && age <= period;
    }

    @Override
    protected void onPut(String key) {
        getStore().putLong(key + TIME_SUFFIX, System.currentTimeMillis());
    }
}
