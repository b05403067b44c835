// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.rx;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;
import io.reactivex.SingleSource;

public final class Singles {
    private Singles() {
    }

    /** Succeeds once every source has ended: each success in order, with null in place of a failure. */
    @SuppressWarnings("unchecked")
    public static <T> Single<List<T>> successfulAsList(List<? extends SingleSource<? extends T>> sources) {
        if (sources.isEmpty()) return Single.just(new ArrayList<>());
        List<Single<Object[]>> boxed = new ArrayList<>();
        for (SingleSource<? extends T> source : sources) {
            boxed.add(Single.wrap(source).map(v -> new Object[]{v}).onErrorReturnItem(new Object[]{null}));
        }
        return Single.zip(boxed, values -> {
            List<T> out = new ArrayList<>(values.length);
            for (Object value : values) out.add((T) ((Object[]) value)[0]);
            return out;
        });
    }
}
