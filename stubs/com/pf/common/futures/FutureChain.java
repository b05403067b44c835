// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.futures;

import com.google.common.base.Function;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ForwardingListenableFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.pf.common.concurrent.CallingThread;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * A ListenableFuture with chaining steps. A step given as a Guava Function may return a plain value or a
 * ListenableFuture (whose value the next step gets), so its result type comes from where the chain is used;
 * an AsyncFunction step is passed where a step is an Object.
 */
public class FutureChain<V> extends ForwardingListenableFuture.SimpleForwardingListenableFuture<V> {
    private FutureChain(ListenableFuture<V> future) {
        super(future);
    }

    public static <V> FutureChain<V> from(ListenableFuture<V> future) {
        return new FutureChain<>(future);
    }

    public static <V> FutureChain<V> of(ListenableFuture<V> future) {
        return new FutureChain<>(future);
    }

    /** Runs the callable on a background thread. */
    public static <V> FutureChain<V> from(Callable<V> callable) {
        return new FutureChain<>(com.pf.common.concurrent.FutureChain.submit(callable));
    }

    private <O> FutureChain<O> next(Object step, Executor executor) {
        return new FutureChain<>(com.pf.common.concurrent.FutureChain.<O>step(delegate(), step, executor));
    }

    public <O> FutureChain<O> then(Function<? super V, ?> step) {
        return next(step, MoreExecutors.directExecutor());
    }

    /** step: a Guava AsyncFunction (or Function). */
    public <O> FutureChain<O> then(Object step) {
        return next(step, MoreExecutors.directExecutor());
    }

    public <O> FutureChain<O> thenAsync(AsyncFunction<? super V, O> step) {
        return next(step, MoreExecutors.directExecutor());
    }

    public <O> FutureChain<O> transform(Function<? super V, ?> step) {
        return next(step, MoreExecutors.directExecutor());
    }

    /** step: a Guava AsyncFunction (or Function). */
    public <O> FutureChain<O> transform(Object step) {
        return next(step, MoreExecutors.directExecutor());
    }

    public <O> FutureChain<O> transform(Object step, Executor executor) {
        return next(step, executor);
    }

    public <O> FutureChain<O> transformAsync(AsyncFunction<? super V, O> step) {
        return next(step, MoreExecutors.directExecutor());
    }

    public <O> FutureChain<O> map(Function<? super V, ? extends O> step, CallingThread thread) {
        return next(step, thread);
    }

    /** If this future fails with the given type, the fallback's value stands in for the result. */
    public <X extends Throwable> FutureChain<V> catching(Class<X> type, Function<? super X, ? extends V> fallback) {
        return new FutureChain<>(Futures.catching(delegate(), type, fallback, MoreExecutors.directExecutor()));
    }

    public <W> FutureChain<W> addCallback(FutureCallback<? super W> callback) {
        return addCallback(callback, CallingThread.ANY);
    }

    /**
     * The callback gets the value of the last step, whose type a Function step leaves to the caller; the
     * chain is returned typed as the callback takes it.
     */
    @SuppressWarnings("unchecked")
    public <W> FutureChain<W> addCallback(FutureCallback<? super W> callback, CallingThread thread) {
        com.pf.common.concurrent.FutureHelper.addCallback((ListenableFuture<W>) delegate(), callback, thread);
        return (FutureChain<W>) this;
    }

    public <W> FutureChain<W> withCallback(FutureCallback<? super W> callback) {
        return addCallback(callback);
    }
}
