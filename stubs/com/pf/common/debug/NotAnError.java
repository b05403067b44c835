// Stand-in for the maker's common library: a throwable logged only to record the caller's stack.
package com.pf.common.debug;

public class NotAnError extends Throwable {
    public NotAnError() {
        super("not an error: stack trace only");
    }

    public NotAnError(String message) {
        super(message);
    }
}
