// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.concurrent;

public final class ThreadChecks {
    private ThreadChecks() {
    }

    /** Checks that the caller is on the main thread. */
    public static void check() {
        ThreadAssert.assertMainThread();
    }
}
