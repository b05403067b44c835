// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.concurrent;

import java.util.Queue;

/** Small helpers for queued work. */
public final class Concurrents {
    private Concurrents() {
    }

    /** Takes every task off the queue and runs it on this thread, in order. */
    public static void runAll(Queue<? extends Runnable> tasks) {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }
}
