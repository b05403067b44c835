// Stand-in for the UMA analytics Countly client: events stay on the device; a flush empties the local
// queue (nothing is sent) and tells the flush listeners.
package com.cyberlink.uma.countly;

import java.util.concurrent.CopyOnWriteArrayList;

public final class CountlyClient {
    private static final CopyOnWriteArrayList<FlushListener> listeners = new CopyOnWriteArrayList<>();

    private CountlyClient() {
    }

    public interface FlushListener {
        void onFlushDone();

        void onQueueSizeChanged(int size);
    }

    public static void addFlushListener(FlushListener listener) {
        listeners.addIfAbsent(listener);
    }

    public static void removeFlushListener(FlushListener listener) {
        listeners.remove(listener);
    }

    public static boolean hasPendingEvents() {
        return EventQueue.hasPendingEvents();
    }

    /** Empties the local queue (nothing is sent) and tells the listeners. */
    public static void flush() {
        EventQueue.flush();
        for (FlushListener l : listeners) {
            l.onQueueSizeChanged(0);
            l.onFlushDone();
        }
    }
}
