// Stand-in for the maker's common library: attaches callbacks to futures (see
// com.pf.common.concurrent.FutureHelper).
package com.pf.common.d;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

public final class FutureHelper {
    private FutureHelper() {
    }

    public static <V> ListenableFuture<V> addCallback(ListenableFuture<V> future, FutureCallback<? super V> callback) {
        return com.pf.common.concurrent.FutureHelper.addCallback(future, callback);
    }

    /** Runs the callback on the executor (e.g. CallingThread.MAIN). */
    public static <V> ListenableFuture<V> addCallback(ListenableFuture<V> future, FutureCallback<? super V> callback, java.util.concurrent.Executor executor) {
        return com.pf.common.concurrent.FutureHelper.addCallback(future, callback, executor);
    }
}
