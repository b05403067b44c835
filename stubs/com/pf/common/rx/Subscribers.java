// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.rx;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

public final class Subscribers {
    private Subscribers() {
    }

    public static <T> RxObserver<T> ignore() {
        return RxObserver.ignoring();
    }

    public static <T> RxObserver<T> whenComplete(Action onComplete) {
        return RxObserver.ofDone(onComplete);
    }
}
