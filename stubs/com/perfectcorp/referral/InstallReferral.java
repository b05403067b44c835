// Stand-in for the maker's install referral holder: this install has no store referral, so the values
// are whatever the app recorded through the source tracker (empty by default).
package com.perfectcorp.referral;

import com.perfectcorp.analytics.SourceTracker;

public final class InstallReferral {
    private InstallReferral() {
    }

    public static String getInitialSource() {
        return SourceTracker.getInitialSource();
    }

    public static String getInitialId() {
        return SourceTracker.getInitialId();
    }
}
