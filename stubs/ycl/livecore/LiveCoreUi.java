// Stand-in for the live streaming UI settings (status view settings).
package ycl.livecore;

public final class LiveCoreUi {
    private static final StatusConfig STATUS_CONFIG = new StatusConfig();

    private LiveCoreUi() {
    }

    /** Status view settings. */
    public static final class StatusConfig {
    }

    public static StatusConfig getStatusConfig() {
        return STATUS_CONFIG;
    }

    public static StatusConfig getStatusOptions() {
        return STATUS_CONFIG;
    }
}
