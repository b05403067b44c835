// Stand-in for the maker's remote-config fetch helper: there is no remote config service here, so the
// app keeps the defaults from its remote_config_defaults resource (see RemoteConfigHelper).
package com.perfectcorp.utility;

public final class FirebaseUtils {
    private static volatile int defaultsRes;

    private FirebaseUtils() {
    }

    /** Remembers the defaults resource; nothing is fetched. */
    public static void fetchConfig(boolean debug, int defaultsXmlRes) {
        defaultsRes = defaultsXmlRes;
    }

    static int getDefaultsRes() {
        return defaultsRes;
    }
}
