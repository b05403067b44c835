// Adapter for RxJava 2's internal Functions helpers under the short name that the app's code uses.
package io.reactivex.internal.a;

import io.reactivex.b.f;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.exceptions.OnErrorNotImplementedException;

public final class a_2 {
    /** identity() */
    public static <T> io.reactivex.b.g<T, T> a() {
        return value -> value;
    }

    /** EMPTY_ACTION */
    public static final io.reactivex.b.a_2 c = () -> {
    };

    /** ON_ERROR_MISSING */
    public static final f<Throwable> e = error -> RxJavaPlugins.onError(new OnErrorNotImplementedException(error));

    private a_2() {
    }

    /** emptyConsumer() */
    public static <T> f<T> b() {
        return value -> {
        };
    }
}
