// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.concurrent;

public final class Threads {
    private Threads() {
    }

    public static void checkBackgroundThread() {
        ThreadAssert.assertNotMainThread();
    }
}
