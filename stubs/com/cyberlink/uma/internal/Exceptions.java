// Stand-in for the UMA library's exception helper: turns any throwable into an unchecked one.
package com.cyberlink.uma.internal;

public final class Exceptions {
    private Exceptions() {
    }

    /** The throwable itself when unchecked, else wrapped in a RuntimeException. */
    public static RuntimeException unchecked(Throwable t) {
        return ExceptionWrapper.wrap(t);
    }
}
