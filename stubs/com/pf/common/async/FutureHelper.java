// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.async;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.CallingThread;

/** Attaches callbacks to futures; returns the same future so calls can be chained. */
public final class FutureHelper {
    private FutureHelper() {
    }

    public static <V> ListenableFuture<V> addCallback(ListenableFuture<V> future, FutureCallback<? super V> callback) {
        return com.pf.common.concurrent.FutureHelper.addCallback(future, callback);
    }

    public static <V> ListenableFuture<V> addCallback(ListenableFuture<V> future, FutureCallback<? super V> callback, CallingThread thread) {
        return com.pf.common.concurrent.FutureHelper.addCallback(future, callback, thread);
    }
}
