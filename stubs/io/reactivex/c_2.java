// Adapter for RxJava 2's CompletableObserver under the short name that the app's code uses.
package io.reactivex;

public interface c_2 extends CompletableObserver {
    /** onComplete */
    default void a() {
        onComplete();
    }

    static c_2 of(final CompletableObserver o) {
        if (o instanceof c_2) {
            return (c_2) o;
        }
        return new c_2() {
            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
                o.onSubscribe(d);
            }

            @Override
            public void onComplete() {
                o.onComplete();
            }

            @Override
            public void onError(Throwable e) {
                o.onError(e);
            }
        };
    }
}
