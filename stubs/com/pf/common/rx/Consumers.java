// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.rx;

import io.reactivex.functions.Consumer;

public final class Consumers {
    private Consumers() {
    }

    /** An observer that hands the value to the consumer and logs an error. */
    public static <T> RxObserver<T> wrap(Consumer<? super T> onValue) {
        return RxObserver.ofValue(onValue);
    }
}
