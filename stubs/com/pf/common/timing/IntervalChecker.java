// Stand-in for the maker's common library: tells whether an interval has passed since the last refresh,
// remembering the time in a preference store.
package com.pf.common.timing;

import com.pf.common.utility.KeyValuePreferences;

import java.util.concurrent.TimeUnit;

public final class IntervalChecker {
    public static final class Builder {
        private final KeyValuePreferences prefs;
        private final String key;
        private long intervalMillis;

        public Builder(KeyValuePreferences prefs, String key) {
            this.prefs = prefs;
            this.key = key;
        }

        public Builder setInterval(long duration, TimeUnit unit) {
            intervalMillis = unit.toMillis(duration);
            return this;
        }

        public IntervalChecker build() {
            return new IntervalChecker(prefs, key + "_last_refresh", intervalMillis);
        }
    }

    private final KeyValuePreferences prefs;
    private final String key;
    private final long intervalMillis;

    private IntervalChecker(KeyValuePreferences prefs, String key, long intervalMillis) {
        this.prefs = prefs;
        this.key = key;
        this.intervalMillis = intervalMillis;
    }

    public boolean isExpired() {
        long last = prefs.getLong(key, -1L);
        long now = System.currentTimeMillis();
        return last < 0 || now - last >= intervalMillis || now < last;
    }

    public void refresh() {
        prefs.putLong(key, System.currentTimeMillis());
    }
}
