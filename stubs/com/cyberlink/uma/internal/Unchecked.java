// Stand-in for the UMA library's exception helper: turns any throwable into an unchecked one.
package com.cyberlink.uma.internal;

public final class Unchecked {
    private Unchecked() {
    }

    public static RuntimeException of(Throwable t) {
        return ExceptionWrapper.wrap(t);
    }
}
