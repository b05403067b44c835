// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.rx;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.MaybeSource;
import io.reactivex.ObservableSource;
import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public final class RxUtils {
    /** Logs the error. */
    public static final Consumer<Throwable> ERROR_HANDLER = RxErrorLogger.INSTANCE;

    private RxUtils() {
    }

    public static <T> RxObserver<T> emptyObserver() {
        return RxObserver.ignoring();
    }

    /** Turns each Single, Maybe, Observable or Completable into a Completable that ends when it does. */
    public static List<Completable> toCompletables(Iterable<?> sources) {
        List<Completable> out = new ArrayList<>();
        for (Object source : sources) {
            if (source instanceof CompletableSource) {
                out.add(Completable.wrap((CompletableSource) source));
            } else if (source instanceof SingleSource) {
                out.add(Completable.fromSingle((SingleSource<?>) source));
            } else if (source instanceof MaybeSource) {
                out.add(Completable.fromMaybe((MaybeSource<?>) source));
            } else if (source instanceof ObservableSource) {
                out.add(Completable.fromObservable((ObservableSource<?>) source));
            } else {
                throw new IllegalArgumentException("Not a reactive source: " + source);
            }
        }
        return out;
    }
}
