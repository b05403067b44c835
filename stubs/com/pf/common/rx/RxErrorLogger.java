// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.rx;

import android.util.Log;

import io.reactivex.functions.Consumer;

/** The error consumer that the rx helpers share: it logs the error and lets the stream end. */
public final class RxErrorLogger implements Consumer<Throwable> {
    public static final RxErrorLogger INSTANCE = new RxErrorLogger("Rx");

    private final String tag;

    RxErrorLogger(String tag) {
        this.tag = tag;
    }

    @Override
    public void accept(Throwable t) {
        Log.e(tag, "stream failed", t);
    }
}
