// Adapter for RxJava 2's Schedulers under the short name that the app's code uses.
package io.reactivex.f;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.t;

import java.util.concurrent.Executor;

public final class a_2 {
    private a_2() {
    }

    /** computation() */
    public static t a() {
        return t.of(Schedulers.computation());
    }

    /** from(executor) */
    public static t a(Executor executor) {
        return t.of(Schedulers.from(executor));
    }

    /** io() */
    public static t b() {
        return t.of(Schedulers.io());
    }
}
