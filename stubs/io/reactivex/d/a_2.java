// Adapter for RxJava 2's DisposableSingleObserver under the short name that the app's code uses.
package io.reactivex.d;

import io.reactivex.observers.DisposableSingleObserver;

public abstract class a_2<T> extends DisposableSingleObserver<T> implements io.reactivex.disposables.b_2 {
    /** onSuccess */
    public abstract void e_(T value);

    /** onError */
    public abstract void a(Throwable t);

    @Override
    public final void onSuccess(T value) {
        e_(value);
    }

    @Override
    public final void onError(Throwable t) {
        a(t);
    }
}
