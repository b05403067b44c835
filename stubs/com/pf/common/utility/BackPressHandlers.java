// Stand-in for the maker's common library: back-press handlers that run in place of the default back action.
package com.pf.common.utility;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public final class BackPressHandlers {
    private final TreeMap<Integer, Runnable> handlers = new TreeMap<>();
    private int nextKey;

    /** Returns the key to remove the handler with. */
    public synchronized int add(Runnable handler) {
        int key = nextKey++;
        handlers.put(key, handler);
        return key;
    }

    public synchronized boolean remove(int key) {
        return handlers.remove(key) != null;
    }

    public synchronized boolean isEmpty() {
        return handlers.isEmpty();
    }

    /** Runs every handler, oldest first; they stay until removed. */
    public void dispatch() {
        List<Runnable> copy;
        synchronized (this) {
            copy = new ArrayList<>(handlers.values());
        }
        for (Runnable r : copy) {
            r.run();
        }
    }
}
