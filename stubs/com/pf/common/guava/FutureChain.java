// Stand-in for the maker's common library: a future with chained steps (see FluentFuture).
package com.pf.common.guava;

import com.google.common.util.concurrent.ListenableFuture;

public class FutureChain<V> extends FluentFuture<V> {
    protected FutureChain(ListenableFuture<V> future) {
        super(future);
    }

    public static <V> FutureChain<V> from(ListenableFuture<V> future) {
        return new FutureChain<>(future);
    }
}
