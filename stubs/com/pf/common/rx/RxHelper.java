// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.rx;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public final class RxHelper {
    /** Logs the error. */
    public static final Consumer<Throwable> ERROR_LOGGER = RxErrorLogger.INSTANCE;

    private RxHelper() {
    }

    /** Succeeds with every source's value, in the sources' order, once all have succeeded. */
    @SuppressWarnings("unchecked")
    public static <T> Single<List<T>> collect(List<? extends SingleSource<? extends T>> sources) {
        if (sources.isEmpty()) {
            return Single.<List<T>>just(new ArrayList<>());
        }
        return Single.zip(sources, values -> {
            List<T> out = new ArrayList<>(values.length);
            for (Object value : values) {
                out.add((T) value);
            }
            return out;
        });
    }

    public static <T> RxObserver<T> emptyObserver() {
        return RxObserver.ignoring();
    }

    /** Ignores the result and hands an error to the consumer. */
    public static <T> RxObserver<T> errorObserver(Consumer<? super Throwable> onError) {
        return RxObserver.ofError(onError);
    }
}
