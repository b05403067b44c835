// Stand-in for the maker's common library: joins groups of items, handing on to Guava.
package com.pf.common.utility;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;

public final class ViewSetUtils {
    private ViewSetUtils() {
    }

    @SafeVarargs
    public static <T> Iterable<T> concat(Iterable<? extends T>... parts) {
        return Iterables.concat(parts);
    }

    @SafeVarargs
    public static <T> Iterable<T> merge(Iterable<? extends T>... parts) {
        return Iterables.concat(parts);
    }

    /** An unmodifiable view. */
    public static <T> Iterable<T> view(Iterable<T> items) {
        return Iterables.unmodifiableIterable(items);
    }

    /** A new list of the items followed by one more. */
    public static <T> List<T> append(List<? extends T> items, T item) {
        return ImmutableList.<T>builder().addAll(items).add(item).build();
    }
}
