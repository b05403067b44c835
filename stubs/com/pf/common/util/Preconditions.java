// Stand-in for the maker's common library: argument checks.
package com.pf.common.util;

public final class Preconditions {
    private Preconditions() {
    }

    public static <T> T checkNotNull(T value) {
        return java.util.Objects.requireNonNull(value);
    }
}
