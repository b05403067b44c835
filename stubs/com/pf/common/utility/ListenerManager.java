// Stand-in for the maker's common library: listeners kept by their interface, told in the order added.
package com.pf.common.utility;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ListenerManager {
    /** The base of listener interfaces kept here. */
    public interface Listener {
    }

    /** What to do with each listener; one of the two methods is overridden. */
    public abstract static class Action<L extends Listener> {
        public void call(L listener) {
            invoke(listener);
        }

        public void invoke(L listener) {
        }
    }

    private final Map<Class<?>, List<Listener>> listeners = new LinkedHashMap<>();

    public synchronized <L extends Listener> void add(Class<L> type, L listener) {
        List<Listener> list = listeners.computeIfAbsent(type, k -> new ArrayList<>());
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public synchronized <L extends Listener> void remove(Class<L> type, L listener) {
        List<Listener> list = listeners.get(type);
        if (list != null) {
            list.remove(listener);
        }
    }

    public synchronized void clear() {
        listeners.clear();
    }

    /** Runs the action on a snapshot of the listeners of that type. */
    public <L extends Listener> void dispatch(Class<L> type, Action<L> action) {
        List<Listener> copy;
        synchronized (this) {
            List<Listener> list = listeners.get(type);
            copy = list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
        for (Listener l : copy) {
            action.call(type.cast(l));
        }
    }

    public <L extends Listener> void forEach(Class<L> type, Action<L> action) {
        dispatch(type, action);
    }
}
