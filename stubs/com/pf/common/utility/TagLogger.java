// Stand-in for the maker's common library: logs under a fixed tag, with the given name first.
package com.pf.common.utility;

public final class TagLogger {
    private final String tag;

    public TagLogger(String tag) {
        this.tag = tag;
    }

    public void log(String name, String message) {
        Log.i(tag, name + (message == null || message.isEmpty() ? "" : ": " + message));
    }
}
