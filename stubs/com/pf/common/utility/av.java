// Stand-in for the maker's common library: the short-named exception helper; a makes a throwable unchecked.
package com.pf.common.utility;

public final class av {
    private av() {
    }

    public static RuntimeException a(Throwable t) {
        return ExceptionUtils.toRuntimeException(t);
    }
}
