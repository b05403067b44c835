// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.rx.hangup;

import io.reactivex.Single;
import io.reactivex.SingleTransformer;

/** Holds back a Single's outcome once its guard's owner is gone (see HangUps for the guards taken). */
public final class RxHangUpSingle {
    private RxHangUpSingle() {
    }

    public static <T> SingleTransformer<T, T> create(final Object guard) {
        return upstream -> Single.create(emitter -> emitter.setDisposable(upstream.subscribe(value -> {
            if (!HangUps.isHungUp(guard)) emitter.onSuccess(value);
        }, error -> {
            if (!HangUps.isHungUp(guard)) emitter.tryOnError(error);
        })));
    }

    public static <T> SingleTransformer<T, T> of(Object guard) {
        return create(guard);
    }
}
