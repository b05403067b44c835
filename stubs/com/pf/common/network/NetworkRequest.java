// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.network;

import com.pf.common.utility.CacheStrategies;

import io.reactivex.Single;

/**
 * A request with a cache strategy, a priority and an optional connection option; a subclass builds the
 * Single that answers it.
 */
public abstract class NetworkRequest<T> implements CacheableRequest<T> {
    protected CacheStrategies.Strategy strategy = CacheStrategies.Strategy.ALWAYS_NETWORK;
    protected NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;
    protected RequestTask.RequestOption requestOption;

    public abstract Single<T> build();

    public NetworkRequest<T> setStrategy(CacheStrategies.Strategy strategy) {
        this.strategy = strategy;
        return this;
    }

    @Override
    public NetworkRequest<T> setCacheStrategy(CacheStrategies.Strategy strategy) {
        return setStrategy(strategy);
    }

    public NetworkRequest<T> setPriority(NetworkTaskManager.TaskPriority priority) {
        this.priority = priority;
        return this;
    }

    public NetworkRequest<T> setRequestOption(RequestTask.RequestOption option) {
        this.requestOption = option;
        return this;
    }

    @Override
    public Single<T> fetch() {
        return build();
    }

    public Single<T> toSingle() {
        return build();
    }
}
