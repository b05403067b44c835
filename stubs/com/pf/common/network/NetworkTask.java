// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.network;

import com.pf.common.utility.CacheStrategies;

import io.reactivex.Single;

/** A started piece of network work (a request or a download) whose result comes as a Single. */
public abstract class NetworkTask<T> {
    protected CacheStrategies.Strategy strategy = CacheStrategies.Strategy.ALWAYS_NETWORK;

    public abstract Single<T> toSingle();

    public Single<T> observe() {
        return toSingle();
    }

    /** Returns whether the work was stopped by this call. */
    public boolean cancel() {
        return false;
    }

    public NetworkTask<T> setCacheStrategy(CacheStrategies.Strategy strategy) {
        this.strategy = strategy;
        return this;
    }
}
