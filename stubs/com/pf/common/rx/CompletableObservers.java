// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.rx;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

public final class CompletableObservers {
    private CompletableObservers() {
    }

    public static <T> RxObserver<T> empty() {
        return RxObserver.ignoring();
    }

    public static <T> RxObserver<T> ignoreResult() {
        return RxObserver.ignoring();
    }

    public static <T> RxObserver<T> create(Action onComplete) {
        return RxObserver.ofDone(onComplete);
    }

    public static <T> RxObserver<T> fromAction(Action onComplete) {
        return RxObserver.ofDone(onComplete);
    }

    public static <T> RxObserver<T> onComplete(Action onComplete) {
        return RxObserver.ofDone(onComplete);
    }
}
