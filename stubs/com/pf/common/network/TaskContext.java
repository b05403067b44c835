// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.network;

/** Where a blocking download wait was asked for (used in logs). */
public class TaskContext {
    private final String name;

    public TaskContext(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
