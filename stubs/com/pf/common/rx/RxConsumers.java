// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.rx;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

public final class RxConsumers {
    /** Drops the error without logging it. */
    public static final Consumer<Throwable> IGNORE_ERROR = t -> {
    };

    private RxConsumers() {
    }

    /** Runs the action when the stream completes (or a Single succeeds); an error is logged. */
    public static <T> RxObserver<T> fromAction(Action action) {
        return RxObserver.ofDone(action);
    }
}
