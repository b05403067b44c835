// Stand-in for the maker's common library: click listeners that run only while a screen is alive.
package com.pf.common.utility;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

public final class ClickGuards {
    private ClickGuards() {
    }

    public static ActivityGuard activityAlive(Activity activity) {
        return ActivityGuard.of(activity);
    }

    public static ActivityGuard fragmentAlive(Fragment fragment) {
        return ActivityGuard.of(fragment);
    }

    public static ActivityGuard both(ActivityUtils.Check a, ActivityUtils.Check b) {
        return ActivityGuard.all(a, b);
    }

    public static View.OnClickListener wrap(ActivityUtils.Check check, View.OnClickListener l) {
        return ActivityGuard.wrap(check, l);
    }
}
