// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.concurrent;

import android.os.Looper;

/** Thread checks: each throws IllegalStateException when called on the wrong thread. */
public final class ThreadAssert {
    private ThreadAssert() {
    }

    static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void assertMainThread() {
        if (!isMainThread()) throw new IllegalStateException("Must be called on the main thread, was " + Thread.currentThread().getName());
    }

    public static void checkMainThread() {
        assertMainThread();
    }

    public static void assertNotMainThread() {
        if (isMainThread()) throw new IllegalStateException("Must not be called on the main thread");
    }
}
