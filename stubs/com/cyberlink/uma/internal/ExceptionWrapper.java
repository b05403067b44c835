// Stand-in for the UMA library's exception helper: turns any throwable into an unchecked one.
package com.cyberlink.uma.internal;

public final class ExceptionWrapper {
    private ExceptionWrapper() {
    }

    /** The throwable itself when it is a RuntimeException; an Error is thrown; else it is wrapped. */
    public static RuntimeException wrap(Throwable t) {
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        return new RuntimeException(t);
    }
}
