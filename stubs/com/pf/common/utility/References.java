// Stand-in for the maker's common library: an empty reference.
package com.pf.common.utility;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public final class References {
    private References() {
    }

    public static <T> Reference<T> empty() {
        return new WeakReference<>(null);
    }
}
