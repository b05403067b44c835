// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.network;

/** Hears how a download ended. */
public interface CompletionCallback {
    void onComplete();

    void onError(Throwable cause);
}
