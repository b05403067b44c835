// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.rx;

public final class RxSubscribers {
    private RxSubscribers() {
    }

    /** Ignores the result and logs an error. */
    public static <T> RxObserver<T> create() {
        return RxObserver.ignoring();
    }
}
