// Stand-in for the maker's common library: one cached text value in a key-value store, dropped when it
// is older than its expiry or when any added condition finds it invalid.
package com.pf.common.cache;

import com.pf.common.utility.KeyValuePreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CachePreference {
    /** A further test of the cached value, with its own entry in the store. */
    public abstract static class Condition {
        protected final KeyValuePreferences preferences;
        protected final String key;

        protected Condition(KeyValuePreferences preferences, String key) {
            this.preferences = preferences;
            this.key = key;
        }

        protected abstract boolean isInvalid();

        protected abstract void onUpdated();

        protected void onCleared() {
            preferences.remove(key);
        }
    }

    public interface ConditionFactory {
        Condition create(KeyValuePreferences preferences, String key);
    }

    public static class Builder {
        private final KeyValuePreferences preferences;
        private final String key;
        private long expiryMillis = Long.MAX_VALUE;
        private final List<ConditionFactory> factories = new ArrayList<>();

        public Builder(KeyValuePreferences preferences, String key) {
            this.preferences = preferences;
            this.key = key;
        }

        public Builder expireAfter(long duration, TimeUnit unit) {
            expiryMillis = unit.toMillis(duration);
            return this;
        }

        public Builder addCondition(ConditionFactory factory) {
            factories.add(factory);
            return this;
        }

        public CachePreference build() {
            List<Condition> conditions = new ArrayList<>();
            for (ConditionFactory f : factories) {
                conditions.add(f.create(preferences, key));
            }
            return new CachePreference(preferences, key, expiryMillis, conditions);
        }
    }

    private final KeyValuePreferences preferences;
    private final String key;
    private final String timeKey;
    private final long expiryMillis;
    private final List<Condition> conditions;

    protected CachePreference(KeyValuePreferences preferences, String key, long expiryMillis, List<Condition> conditions) {
        this.preferences = preferences;
        this.key = key;
        this.timeKey = key + "_saved_time";
        this.expiryMillis = expiryMillis;
        this.conditions = conditions;
    }

    public boolean isValid() {
        if (!preferences.contains(key)) {
            return false;
        }
        long saved = preferences.getLong(timeKey, 0L);
        long age = System.currentTimeMillis() - saved;
        if (age < 0 || age > expiryMillis) {
            return false;
        }
        for (Condition c : conditions) {
            if (c.isInvalid()) {
                return false;
            }
        }
        return true;
    }

    /** The cached value, or null if missing or no longer valid. */
    public String get() {
        return isValid() ? preferences.getString(key, null) : null;
    }

    public void put(String value) {
        preferences.edit().putString(key, value).putLong(timeKey, System.currentTimeMillis()).apply();
        for (Condition c : conditions) {
            c.onUpdated();
        }
    }

    /** Keeps the value but makes it count as expired. */
    public void invalidate() {
        preferences.remove(timeKey);
    }

    public void clear() {
        preferences.remove(key, timeKey);
        for (Condition c : conditions) {
            c.onCleared();
        }
    }
}
