// Stand-in for the maker's common library: turns throwables into unchecked exceptions.
package com.pf.common.utility;

public class Unchecked {
    protected Unchecked() {
    }

    /** Errors are rethrown; runtime exceptions returned as they are; others wrapped. */
    public static RuntimeException toRuntimeException(Throwable t) {
        if (t instanceof Error) {
            throw (Error) t;
        }
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        return new RuntimeException(t);
    }

    public static RuntimeException of(Throwable t) {
        return toRuntimeException(t);
    }

    public static RuntimeException wrap(Throwable t) {
        return toRuntimeException(t);
    }

    public static RuntimeException toUnchecked(Throwable t) {
        return toRuntimeException(t);
    }

    public static RuntimeException asUnchecked(Throwable t) {
        return toRuntimeException(t);
    }

    public static RuntimeException propagate(Throwable t) {
        return toRuntimeException(t);
    }
}
