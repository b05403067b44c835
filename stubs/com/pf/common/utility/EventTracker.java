// Stand-in for the maker's common library: an analytics sender; events are written to the log.
package com.pf.common.utility;

public final class EventTracker {
    private EventTracker() {
    }

    public static UsageTracker getInstance() {
        return UsageTracker.getInstance();
    }
}
