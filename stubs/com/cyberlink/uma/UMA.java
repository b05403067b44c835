// Stand-in for the UMA analytics client: records events locally (in memory and in the log) and sends
// nothing.
package com.cyberlink.uma;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class UMA {
    private static final String TAG = "UMA";
    private static final int MAX_EVENTS = 1000;
    private static final List<Event> events = new ArrayList<>();

    private UMA() {
    }

    /** Records an event with its parameters. */
    public static void logEvent(String name, Map<String, String> params) {
        Map<String, String> copy = params == null ? Collections.<String, String>emptyMap() : new HashMap<>(params);
        synchronized (events) {
            if (events.size() >= MAX_EVENTS) {
                events.remove(0);
            }
            events.add(new Event(name, copy));
        }
        com.cyberlink.uma.countly.EventQueue.add(name);
        Log.d(TAG, "event " + name + " " + copy);
    }

    /** Records a problem report. */
    public static void report(String message) {
        logEvent("report", Collections.singletonMap("message", message));
    }

    /** Flushes the local queue: nothing is sent. */
    public static void flushEvents() {
        com.cyberlink.uma.countly.CountlyClient.flush();
    }

    /** The recorded events, oldest first. */
    public static List<Event> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public static final class Event {
        public final String name;
        public final Map<String, String> params;

        Event(String name, Map<String, String> params) {
            this.name = name;
            this.params = Collections.unmodifiableMap(params);
        }
    }
}
