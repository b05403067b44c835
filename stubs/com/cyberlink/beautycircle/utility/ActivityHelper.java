// Stand-in for the community module's activity set-up helper: registers the module before an outside-started screen runs.
package com.cyberlink.beautycircle.utility;

import android.app.Activity;

import com.cyberlink.beautycircle.ModuleInitializer;

public final class ActivityHelper {
    private ActivityHelper() {
    }

    public static void setUp(Activity activity) {
        ModuleInitializer.initialize();
    }
}
