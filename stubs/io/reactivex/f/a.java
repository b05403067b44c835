// Adapter for RxJava 2's Schedulers under the second short name that the app's code uses.
package io.reactivex.f;

import io.reactivex.t;

public final class a {
    private a() {
    }

    /** io() */
    public static t b() {
        return a_2.b();
    }
}
