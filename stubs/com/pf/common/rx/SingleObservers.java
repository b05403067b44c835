// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.rx;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

public final class SingleObservers {
    private SingleObservers() {
    }

    public static <T> RxObserver<T> fromConsumer(Consumer<? super T> onSuccess) {
        return RxObserver.ofValue(onSuccess);
    }
}
