// Stand-in for the UMA analytics session: tells its listeners when a session starts and ends.
package com.cyberlink.uma.countly;

import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UmaSession {
    private static final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private static String sessionId = "";
    private static int index;

    private UmaSession() {
    }

    public interface Listener {
        void onSessionStart(String key, String value);

        void onSessionEnd(String key, String value);
    }

    public static void addListener(Listener listener) {
        listeners.addIfAbsent(listener);
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public static synchronized void start() {
        sessionId = UUID.randomUUID().toString();
        index++;
        for (Listener l : listeners) {
            l.onSessionStart(sessionId, String.valueOf(index));
        }
    }

    public static synchronized void end() {
        for (Listener l : listeners) {
            l.onSessionEnd(sessionId, String.valueOf(index));
        }
    }
}
