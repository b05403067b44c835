// Stand-in for the maker's common library: the exception helper; toUnchecked makes a throwable unchecked.
package com.pf.common.utility;

public final class RuntimeExceptions {
    private RuntimeExceptions() {
    }

    public static RuntimeException toUnchecked(Throwable t) {
        return ExceptionUtils.toRuntimeException(t);
    }
}
