// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.network.cache;

/** Whether a cached response is too old to use. */
public final class ExpiryStatus {
    public final boolean expired;

    private ExpiryStatus(boolean expired) {
        this.expired = expired;
    }

    public static final class Builder {
        private boolean expired;

        public Builder setExpired(boolean expired) {
            this.expired = expired;
            return this;
        }

        public ExpiryStatus build() {
            return new ExpiryStatus(expired);
        }
    }
}
