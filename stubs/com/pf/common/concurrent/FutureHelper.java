// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.concurrent;

import android.os.Looper;
import android.util.Log;

import com.google.common.util.concurrent.ForwardingListenableFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/** Attaches callbacks to Guava futures and waits on them. */
public final class FutureHelper {
    private static final String TAG = "FutureHelper";

    private FutureHelper() {
    }

    /**
     * Runs the callback on the calling thread when that is the main thread (the callers touch their
     * views), else on the thread that completes the future; returns a handle on the same future.
     */
    public static <V> CallbackHandle<V> addCallback(ListenableFuture<V> future, FutureCallback<? super V> callback) {
        return addCallback(future, callback, Looper.myLooper() == Looper.getMainLooper() ? CallingThread.MAIN : CallingThread.ANY);
    }

    public static <V> CallbackHandle<V> addCallback(ListenableFuture<V> future, FutureCallback<? super V> callback, Executor executor) {
        CallbackHandle<V> handle = new CallbackHandle<>(future, callback);
        future.addListener(handle::dispatch, executor);
        return handle;
    }

    public static <V> CallbackHandle<V> attachCallback(ListenableFuture<V> future, FutureCallback<? super V> callback) {
        return addCallback(future, callback);
    }

    /** Blocks until the future is done and returns its value; a failure is rethrown unchecked. */
    public static <V> V await(Future<V> future) {
        try {
            return Uninterruptibles.getUninterruptibly(future);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(cause);
        }
    }

    /** Lets the future run with nobody waiting for it; a failure is only logged. */
    public static <V> void consume(ListenableFuture<V> future) {
        addCallback(future, new FileDownloadCallback<V>() {
            @Override
            public void onFailure(Throwable t) {
                Log.w(TAG, "consumed future failed", t);
            }
        });
    }

    public static void cancelAll(Iterable<? extends Future<?>> futures) {
        if (futures == null) return;
        for (Future<?> future : futures) {
            if (future != null) future.cancel(true);
        }
    }

    /** The future a callback was added to; cancel() drops the callback and cancels the future. */
    public static final class CallbackHandle<V> extends ForwardingListenableFuture.SimpleForwardingListenableFuture<V> {
        private volatile FutureCallback<? super V> callback;

        CallbackHandle(ListenableFuture<V> future, FutureCallback<? super V> callback) {
            super(future);
            this.callback = callback;
        }

        public void cancel() {
            callback = null;
            cancel(true);
        }

        @SuppressWarnings("unchecked")
        void dispatch() {
            FutureCallback<? super V> cb = callback;
            callback = null;
            if (cb == null) return;
            boolean success = false;
            V value = null;
            Throwable error = null;
            try {
                value = Futures.getDone(delegate());
                success = true;
            } catch (ExecutionException e) {
                error = e.getCause() != null ? e.getCause() : e;
            } catch (Throwable t) {
                error = t;
            }
            if (cb instanceof FileDownloadCallback) {
                ((FileDownloadCallback<V>) cb).deliver(success, value, error);
            } else if (success) {
                cb.onSuccess(value);
            } else {
                cb.onFailure(error);
            }
        }
    }
}
