// Stand-in for the maker's common library: attaches callbacks to futures (see
// com.pf.common.concurrent.FutureHelper).
package com.pf.common.guava;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.CallingThread;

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
