// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.rx.hangup;

import io.reactivex.Completable;
import io.reactivex.CompletableTransformer;

/** Holds back a Completable's outcome once its guard's owner is gone (see HangUps for the guards taken). */
public final class RxHangUpCompletable {
    private RxHangUpCompletable() {
    }

    public static CompletableTransformer create(final Object guard) {
        return upstream -> Completable.create(emitter -> emitter.setDisposable(upstream.subscribe(() -> {
            if (!HangUps.isHungUp(guard)) emitter.onComplete();
        }, error -> {
            if (!HangUps.isHungUp(guard)) emitter.tryOnError(error);
        })));
    }

    public static CompletableTransformer hangUp(Object guard) {
        return create(guard);
    }
}
