// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.rx;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

public final class RxObservers {
    private RxObservers() {
    }

    /** Each of these ignores the result and logs an error. */
    public static <T> RxObserver<T> create() {
        return RxObserver.ignoring();
    }

    public static <T> RxObserver<T> empty() {
        return RxObserver.ignoring();
    }

    public static <T> RxObserver<T> ignore() {
        return RxObserver.ignoring();
    }

    public static <T> RxObserver<T> ignoring() {
        return RxObserver.ignoring();
    }

    public static <T> RxObserver<T> completable() {
        return RxObserver.ignoring();
    }

    public static <T> RxObserver<T> defaultObserver() {
        return RxObserver.ignoring();
    }

    /** Each of these hands the value (a Single's success or each item) to the consumer. */
    public static <T> RxObserver<T> of(Consumer<? super T> onValue) {
        return RxObserver.ofValue(onValue);
    }

    public static <T> RxObserver<T> fromConsumer(Consumer<? super T> onValue) {
        return RxObserver.ofValue(onValue);
    }

    public static <T> RxObserver<T> singleObserver(Consumer<? super T> onValue) {
        return RxObserver.ofValue(onValue);
    }

    public static <T> RxObserver<T> wrap(Consumer<? super T> onValue) {
        return RxObserver.ofValue(onValue);
    }

    /** Each of these runs the action on completion (or a Single's success). */
    public static <T> RxObserver<T> onComplete(Action onComplete) {
        return RxObserver.ofDone(onComplete);
    }

    public static <T> RxObserver<T> fromAction(Action onComplete) {
        return RxObserver.ofDone(onComplete);
    }
}
