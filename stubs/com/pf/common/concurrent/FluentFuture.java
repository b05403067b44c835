// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.concurrent;

import com.google.common.base.Function;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ForwardingListenableFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

/** A ListenableFuture with chaining steps that run on the completing thread. */
public class FluentFuture<V> extends ForwardingListenableFuture.SimpleForwardingListenableFuture<V> {
    private FluentFuture(ListenableFuture<V> future) {
        super(future);
    }

    public static <V> FluentFuture<V> from(ListenableFuture<V> future) {
        return future instanceof FluentFuture ? (FluentFuture<V>) future : new FluentFuture<>(future);
    }

    public <O> FluentFuture<O> transformAsync(AsyncFunction<? super V, O> step) {
        return new FluentFuture<>(Futures.transformAsync(delegate(), step, MoreExecutors.directExecutor()));
    }

    public <O> FluentFuture<O> transform(Function<? super V, O> step) {
        return new FluentFuture<>(Futures.transform(delegate(), step, MoreExecutors.directExecutor()));
    }

    public FluentFuture<V> addCallback(FutureCallback<? super V> callback) {
        FutureHelper.addCallback(delegate(), callback);
        return this;
    }
}
