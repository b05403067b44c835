// Stand-in for the maker's common library: a future with chained steps, handing on to Guava's Futures.
// Steps without an executor run directly on the thread that completes the previous step.
package com.pf.common.guava;

import com.google.common.base.Function;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ForwardingListenableFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Executor;

public class FluentFuture<V> extends ForwardingListenableFuture.SimpleForwardingListenableFuture<V> {
    protected FluentFuture(ListenableFuture<V> future) {
        super(future);
    }

    public static <V> FluentFuture<V> from(ListenableFuture<V> future) {
        return future instanceof FluentFuture ? (FluentFuture<V>) future : new FluentFuture<>(future);
    }

    /** The step's input type is taken on trust from the previous step's result. */
    @SuppressWarnings("unchecked")
    public <I, O> FluentFuture<O> transformAsync(AsyncFunction<I, O> step, Executor executor) {
        return new FluentFuture<>(Futures.transformAsync((ListenableFuture<I>) delegate(), step, executor));
    }

    public <I, O> FluentFuture<O> transformAsync(AsyncFunction<I, O> step) {
        return transformAsync(step, MoreExecutors.directExecutor());
    }

    @SuppressWarnings("unchecked")
    public <I, O> FluentFuture<O> transform(Function<I, O> step, Executor executor) {
        return new FluentFuture<>(Futures.transform((ListenableFuture<I>) delegate(), step, executor));
    }

    public <I, O> FluentFuture<O> transform(Function<I, O> step) {
        return transform(step, MoreExecutors.directExecutor());
    }

    public FluentFuture<V> addCallback(FutureCallback<? super V> callback, Executor executor) {
        Futures.addCallback(delegate(), callback, executor);
        return this;
    }

    public FluentFuture<V> addCallback(FutureCallback<? super V> callback) {
        return addCallback(callback, MoreExecutors.directExecutor());
    }
}
