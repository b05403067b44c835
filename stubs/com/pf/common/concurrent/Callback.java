// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.concurrent;

import com.google.common.util.concurrent.FutureCallback;

/** A future callback with a hook that runs after success or failure. */
public interface Callback<V> extends FutureCallback<V> {
    default void onComplete() {
    }
}
