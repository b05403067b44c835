// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.rx;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.CallingThread;

import io.reactivex.Single;

import java.util.NoSuchElementException;

/** Turns Guava futures into Singles. */
public final class RxFutures {
    private RxFutures() {
    }

    /**
     * A Single that succeeds with the future's value (delivered on the given thread) or fails with its
     * failure; a null value fails with NoSuchElementException. Disposing cancels the future.
     */
    public static <V> Single<V> fromFuture(final ListenableFuture<V> future, final CallingThread thread) {
        return Single.<V>create(emitter -> {
            emitter.setCancellable(() -> future.cancel(false));
            Futures.addCallback(future, new FutureCallback<V>() {
                @Override
                public void onSuccess(V result) {
                    if (result != null) {
                        emitter.onSuccess(result);
                    } else {
                        emitter.tryOnError(new NoSuchElementException("The future finished with null"));
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    emitter.tryOnError(t);
                }
            }, thread);
        });
    }

    public static <V> Single<V> toSingle(ListenableFuture<V> future, CallingThread thread) {
        return fromFuture(future, thread);
    }
}
