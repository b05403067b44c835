// Stand-in for the maker's common library: how a request uses its cache. A Strategy subclass is the
// data handler of one request (its cache, expiry and response processing); ALWAYS_NETWORK and
// REFRESH_WHEN_EXPIRED are the policies that apply a handler to the network response.
package com.pf.common.utility;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.pf.common.network.cache.ExpiryStatus;

import io.reactivex.Single;

public final class CacheStrategies {
    private CacheStrategies() {
    }

    public abstract static class Strategy<Result, Response> {
        /** Always asks the network and processes its response. */
        @SuppressWarnings("rawtypes")
        public static final Strategy ALWAYS_NETWORK = new Policy(false);

        /** Uses the cache while it has not expired; otherwise, or if it fails, asks the network. */
        @SuppressWarnings("rawtypes")
        public static final Strategy REFRESH_WHEN_EXPIRED = new Policy(true);

        public abstract ExpiryStatus checkExpiry();

        public abstract ListenableFuture<Result> loadFromCache();

        public abstract Result processResponse(Response response);

        /** Gives the handler's result under this policy. */
        public <R, N> Single<R> apply(Strategy<R, N> handler, Single<N> network) {
            return ((Strategy<?, ?>) ALWAYS_NETWORK).apply(handler, network);
        }
    }

    private static final class Policy extends Strategy<Object, Object> {
        private final boolean useCache;

        Policy(boolean useCache) {
            this.useCache = useCache;
        }

        @Override
        public ExpiryStatus checkExpiry() {
            throw new UnsupportedOperationException("a policy holds no data");
        }

        @Override
        public ListenableFuture<Object> loadFromCache() {
            throw new UnsupportedOperationException("a policy holds no data");
        }

        @Override
        public Object processResponse(Object response) {
            throw new UnsupportedOperationException("a policy holds no data");
        }

        @Override
        public <R, N> Single<R> apply(final Strategy<R, N> handler, final Single<N> network) {
            final Single<R> fromNetwork = network.map(handler::processResponse);
            if (!useCache) {
                return fromNetwork;
            }
            return Single.defer(() -> {
                if (handler.checkExpiry().expired) {
                    return fromNetwork;
                }
                return fromFuture(handler.loadFromCache()).onErrorResumeNext(fromNetwork);
            });
        }
    }

    private static <T> Single<T> fromFuture(final ListenableFuture<T> future) {
        return Single.create(emitter -> Futures.addCallback(future, new FutureCallback<T>() {
            @Override
            public void onSuccess(T result) {
                if (result == null) {
                    emitter.onError(new NullPointerException("cache gave null"));
                } else {
                    emitter.onSuccess(result);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                emitter.onError(t);
            }
        }, MoreExecutors.directExecutor()));
    }
}
