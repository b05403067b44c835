// Stand-in for the UMA analytics event queue: events are recorded locally and never sent, so the queue
// holds the names of the events not yet flushed until flush() empties it.
package com.cyberlink.uma.countly;

import java.util.ArrayList;
import java.util.List;

public final class EventQueue {
    private static final List<String> pending = new ArrayList<>();

    private EventQueue() {
    }

    public static void add(String name) {
        synchronized (pending) {
            pending.add(name);
        }
    }

    public static boolean hasPendingEvents() {
        synchronized (pending) {
            return !pending.isEmpty();
        }
    }

    /** Drops the pending events (nothing is sent). */
    public static void flush() {
        synchronized (pending) {
            pending.clear();
        }
    }
}
