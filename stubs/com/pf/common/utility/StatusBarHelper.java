// Stand-in for the maker's common library: sets the status bar colour.
package com.pf.common.utility;

import android.view.Window;

public final class StatusBarHelper {
    private StatusBarHelper() {
    }

    public static void setColor(Window window, int colorRes) {
        WindowUtils.setStatusBarColor(window, colorRes);
    }
}
