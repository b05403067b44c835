// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.future;

import com.pf.common.concurrent.CallingThread;
import com.pf.common.concurrent.FutureHelper;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

/** Short names for attaching callbacks. */
public final class FutureUtils {
    private FutureUtils() {
    }

    public static <V> ListenableFuture<V> addCallback(ListenableFuture<V> future, FutureCallback<? super V> callback) {
        return FutureHelper.addCallback(future, callback);
    }

    public static <V> ListenableFuture<V> addCallback(ListenableFuture<V> future, FutureCallback<? super V> callback, CallingThread thread) {
        return FutureHelper.addCallback(future, callback, thread);
    }
}
