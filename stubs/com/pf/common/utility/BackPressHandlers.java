// Stand-in for the maker's common library: work queued to run once on the main thread, as soon as
// the activity can act; a back press runs what is still pending at once, in place of the default back action.
package com.pf.common.utility;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public final class BackPressHandlers {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final TreeMap<Integer, Runnable> handlers = new TreeMap<>();
    private int nextKey;

    /** Queues the handler to run once on the main thread; returns the key to remove it with before it runs. */
    public synchronized int add(Runnable handler) {
        final int key = nextKey++;
        handlers.put(key, handler);
        mainHandler.post(() -> run(key));
        return key;
    }

    private void run(int key) {
        Runnable handler;
        synchronized (this) {
            handler = handlers.remove(key);
        }
        if (handler != null) {
            handler.run();
        }
    }

    public synchronized boolean remove(int key) {
        return handlers.remove(key) != null;
    }

    /** True when no handler is pending. */
    public synchronized boolean isEmpty() {
        return handlers.isEmpty();
    }

    /** Runs every pending handler now, oldest first; each is gone once it ran. */
    public void dispatch() {
        List<Integer> keys;
        synchronized (this) {
            keys = new ArrayList<>(handlers.keySet());
        }
        for (int key : keys) {
            run(key);
        }
    }
}
