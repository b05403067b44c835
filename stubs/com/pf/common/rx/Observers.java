// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.rx;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

public final class Observers {
    private Observers() {
    }

    /** Subscribes and ignores the result; an error is logged. */
    public static <T> RxObserver<T> ignore() {
        return RxObserver.ignoring();
    }
}
