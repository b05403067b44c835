// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.rx;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

public final class RxSchedulers {
    /** Error consumers: each logs the error. */
    public static final Consumer<Throwable> MAIN_THREAD = RxErrorLogger.INSTANCE;
    public static final Consumer<Throwable> DEFAULT = RxErrorLogger.INSTANCE;
    public static final Consumer<Throwable> ERROR_HANDLER = RxErrorLogger.INSTANCE;
    public static final Consumer<Throwable> ERROR_CONSUMER = RxErrorLogger.INSTANCE;
    public static final Consumer<Throwable> ERROR_LOGGER = RxErrorLogger.INSTANCE;
    public static final Consumer<Throwable> ON_ERROR = RxErrorLogger.INSTANCE;
    public static final Consumer<Throwable> LOG_ERROR = RxErrorLogger.INSTANCE;
    public static final Consumer<Throwable> errorHandler = RxErrorLogger.INSTANCE;
    public static final Consumer<Throwable> mainScheduler = RxErrorLogger.INSTANCE;

    private RxSchedulers() {
    }

    public static <T> RxObserver<T> completeObserver(Action onComplete) {
        return RxObserver.ofDone(onComplete);
    }

    public static <T> RxObserver<T> emptyObserver() {
        return RxObserver.ignoring();
    }

    public static <T> RxObserver<T> defaultHandler() {
        return RxObserver.ignoring();
    }

    public static <T> RxObserver<T> ignoreResult() {
        return RxObserver.ignoring();
    }
}
