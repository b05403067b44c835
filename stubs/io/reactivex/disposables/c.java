// Adapter for RxJava 2's Disposables under the short name that the app's code uses.
package io.reactivex.disposables;

public final class c {
    private c() {
    }

    /** disposed() */
    public static b_2 b() {
        return b_2.of(Disposables.disposed());
    }
}
