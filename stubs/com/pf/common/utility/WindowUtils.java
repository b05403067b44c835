// Stand-in for the maker's common library: window flags and status bar colour.
package com.pf.common.utility;

import android.view.Window;
import android.view.WindowManager;

public class WindowUtils {
    protected WindowUtils() {
    }

    public static boolean isFullScreen(Window window) {
        return (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    public static void setStatusBarColor(Window window, int colorRes) {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(window.getContext().getResources().getColor(colorRes, null));
    }
}
