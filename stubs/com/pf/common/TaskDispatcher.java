// Stand-in for the maker's common library: dispatches a task to the main thread's queue.
package com.pf.common;

public final class TaskDispatcher {
    private TaskDispatcher() {
    }

    public static void dispatch(Runnable r) {
        AppContext.post(r);
    }
}
