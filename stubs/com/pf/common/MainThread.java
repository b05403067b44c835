// Stand-in for the maker's common library: posts work to the main thread.
package com.pf.common;

public final class MainThread {
    private MainThread() {
    }

    public static void post(Runnable r) {
        AppContext.post(r);
    }
}
