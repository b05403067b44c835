// Stand-in for the community module's point system: points belong to a signed-in account, so none are earned; actions are kept locally.
package com.cyberlink.beautycircle.utility;

import java.util.ArrayList;
import java.util.List;

public enum PointHelper {
    INSTANCE;

    private final List<String> recorded = new ArrayList<>();

    /** Whether the point system is on; it needs a signed-in account. */
    public static boolean isPointSystemEnabled() {
        return AccountManager.getAccountToken() != null;
    }

    /** Notes an action; without an account it earns nothing and is only kept locally. */
    public synchronized void record(PointActionSetting action, long time, boolean notify) {
        recorded.add(action + "@" + time);
    }

    public synchronized List<String> getRecorded() {
        return new ArrayList<>(recorded);
    }
}
