// Adapter for RxJava 2's Disposable under the short name that the app's code uses.
package io.reactivex.disposables;

public interface b_2 extends Disposable {
    /** dispose() */
    default void b() {
        dispose();
    }

    /** isDisposed() */
    default boolean c() {
        return isDisposed();
    }

    static b_2 of(final Disposable d) {
        if (d instanceof b_2) {
            return (b_2) d;
        }
        return new b_2() {
            @Override
            public void dispose() {
                d.dispose();
            }

            @Override
            public boolean isDisposed() {
                return d.isDisposed();
            }
        };
    }
}
