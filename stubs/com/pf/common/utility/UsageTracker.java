// Stand-in for the maker's common library: an analytics sender; no analytics service is reached here,
// so events are written to the log.
package com.pf.common.utility;

public class UsageTracker {
    private static final UsageTracker INSTANCE = new UsageTracker();
    private volatile String source = "";

    protected UsageTracker() {
    }

    public static UsageTracker getInstance() {
        return INSTANCE;
    }

    public void logEvent(String event) {
        Log.i("UsageTracker", "event " + event + (source.isEmpty() ? "" : " source " + source));
    }

    public void setSource(String source) {
        this.source = source == null ? "" : source;
    }

    public static void trackAction(String source) {
        INSTANCE.setSource(source);
    }
}
