// Stand-in for the maker's common library: enables or disables an activity's component.
package com.pf.common.utility;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;

public final class ActivityUtility {
    private ActivityUtility() {
    }

    public static void setEnabled(Activity activity, boolean enabled) {
        activity.getPackageManager().setComponentEnabledSetting(new ComponentName(activity, activity.getClass()),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_DEFAULT : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
