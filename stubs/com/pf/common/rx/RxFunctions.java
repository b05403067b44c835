// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.rx;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

public final class RxFunctions {
    private RxFunctions() {
    }

    /** Runs the action when the stream completes (or a Single succeeds); an error is logged. */
    public static <T> RxObserver<T> consumerOf(Action action) {
        return RxObserver.ofDone(action);
    }
}
