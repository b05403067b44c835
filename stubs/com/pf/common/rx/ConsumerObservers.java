// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.rx;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

public final class ConsumerObservers {
    private ConsumerObservers() {
    }

    public static <T> RxObserver<T> of(Consumer<? super T> onValue) {
        return RxObserver.ofValue(onValue);
    }
}
