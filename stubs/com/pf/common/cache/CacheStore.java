// Stand-in for the maker's common library: one cached text value in database-backed preferences,
// dropped when it is older than its expiry or when its invalidator says so.
package com.pf.common.cache;

import com.pf.common.utility.DatabasePreferences;

import java.util.concurrent.TimeUnit;

public class CacheStore {
    /** Decides whether the stored value is out of date; keeps its own entry in the store. */
    public abstract static class Invalidator {
        protected final DatabasePreferences preferences;
        protected final String key;

        protected Invalidator(DatabasePreferences preferences, String key) {
            this.preferences = preferences;
            this.key = key;
        }

        protected abstract boolean shouldInvalidate();

        protected abstract void update();
    }

    public interface InvalidatorFactory {
        Invalidator create(DatabasePreferences preferences, String key);
    }

    public static class Builder {
        private final DatabasePreferences preferences;
        private final String key;
        private long expiryMillis = Long.MAX_VALUE;
        private InvalidatorFactory factory;

        public Builder(DatabasePreferences preferences, String key) {
            this.preferences = preferences;
            this.key = key;
        }

        public Builder setExpiry(long duration, TimeUnit unit) {
            expiryMillis = unit.toMillis(duration);
            return this;
        }

        public Builder setInvalidatorFactory(InvalidatorFactory factory) {
            this.factory = factory;
            return this;
        }

        public CacheStore build() {
            return new CacheStore(preferences, key, expiryMillis, factory == null ? null : factory.create(preferences, key));
        }
    }

    private final DatabasePreferences preferences;
    private final String key;
    private final String timeKey;
    private final long expiryMillis;
    private final Invalidator invalidator;

    protected CacheStore(DatabasePreferences preferences, String key, long expiryMillis, Invalidator invalidator) {
        this.preferences = preferences;
        this.key = key;
        this.timeKey = key + "_saved_time";
        this.expiryMillis = expiryMillis;
        this.invalidator = invalidator;
    }

    /** The cached value, or null if missing, expired or invalidated. */
    public String get() {
        if (!preferences.contains(key)) {
            return null;
        }
        long age = System.currentTimeMillis() - preferences.getLong(timeKey, 0L);
        if (age < 0 || age > expiryMillis || (invalidator != null && invalidator.shouldInvalidate())) {
            return null;
        }
        return preferences.getString(key, null);
    }

    public void put(String value) {
        preferences.edit().putString(key, value).putLong(timeKey, System.currentTimeMillis()).apply();
        if (invalidator != null) {
            invalidator.update();
        }
    }

    public void evict() {
        preferences.remove(key, timeKey);
    }

    /** Drops every entry of the store. */
    public void evictAll() {
        preferences.clear();
    }

    public void evictAllRightNow() {
        preferences.clearRightNow();
    }
}
