// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.concurrent;

public final class ThreadUtils {
    private ThreadUtils() {
    }

    public static void assertUiThread() {
        ThreadAssert.assertMainThread();
    }

    public static void assertNotMainThread() {
        ThreadAssert.assertNotMainThread();
    }
}
