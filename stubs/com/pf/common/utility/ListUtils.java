// Stand-in for the maker's common library: joins lists into a new list.
package com.pf.common.utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ListUtils {
    protected ListUtils() {
    }

    /** A new list of all items in order; null lists are skipped. */
    @SafeVarargs
    public static <T> List<T> concat(Collection<? extends T>... lists) {
        List<T> out = new ArrayList<>();
        for (Collection<? extends T> l : lists) {
            if (l != null) {
                out.addAll(l);
            }
        }
        return out;
    }
}
