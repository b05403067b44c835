// Stand-in for the maker's common library: the main-thread handler.
package com.pf.common;

public final class MainHandler {
    private MainHandler() {
    }

    public static void postDelayed(Runnable r, long delayMillis) {
        AppContext.postDelayed(r, delayMillis);
    }
}
