// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.concurrent;

import com.google.common.base.Function;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ForwardingListenableFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** A ListenableFuture with chaining steps; each step runs when the previous one succeeded. */
public class FutureChain<V> extends ForwardingListenableFuture.SimpleForwardingListenableFuture<V> {
    /** Runs FutureChain.from(Callable) work off the calling thread. */
    private static final ListeningExecutorService BACKGROUND =
            MoreExecutors.listeningDecorator(Executors.newCachedThreadPool(NamedThreadFactory.create("FutureChain")));

    protected FutureChain(ListenableFuture<V> future) {
        super(future);
    }

    public static <V> FutureChain<V> from(ListenableFuture<V> future) {
        return new FutureChain<>(future);
    }

    public static <V> FutureChain<V> of(ListenableFuture<V> future) {
        return new FutureChain<>(future);
    }

    public <O> FutureChain<O> then(AsyncFunction<? super V, O> step) {
        return new FutureChain<>(Futures.transformAsync(delegate(), step, MoreExecutors.directExecutor()));
    }

    public <O> FutureChain<O> thenAsync(AsyncFunction<? super V, O> step) {
        return then(step);
    }

    public <O> FutureChain<O> transform(Function<? super V, O> step) {
        return new FutureChain<>(Futures.transform(delegate(), step, MoreExecutors.directExecutor()));
    }

    public FutureChain<V> subscribe(FutureCallback<? super V> callback) {
        FutureHelper.addCallback(delegate(), callback);
        return this;
    }

    /** Runs a Callable on the background pool. */
    public static <V> ListenableFuture<V> submit(Callable<V> callable) {
        return BACKGROUND.submit(callable);
    }

    /**
     * One chaining step for the chains whose steps may be either kind: a Guava AsyncFunction, or a
     * Guava Function (a result that is itself a ListenableFuture is waited for, so the next step gets its value).
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <O> ListenableFuture<O> step(ListenableFuture<?> input, final Object step, Executor executor) {
        final AsyncFunction async;
        if (step instanceof AsyncFunction) {
            async = (AsyncFunction) step;
        } else if (step instanceof Function) {
            async = value -> {
                Object out = ((Function) step).apply(value);
                return out instanceof ListenableFuture ? (ListenableFuture) out : Futures.immediateFuture(out);
            };
        } else {
            throw new IllegalArgumentException("Not a Function or AsyncFunction: " + step);
        }
        return Futures.transformAsync((ListenableFuture) input, async, executor);
    }
}
