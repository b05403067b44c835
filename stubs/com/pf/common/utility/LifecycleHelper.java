// Stand-in for the maker's common library: a lifecycle check for an activity.
package com.pf.common.utility;

import android.app.Activity;

public final class LifecycleHelper {
    private LifecycleHelper() {
    }

    public static ActivityGuard from(Activity activity) {
        return ActivityGuard.of(activity);
    }
}
