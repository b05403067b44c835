package w.utility;

import android.view.Window;
import android.view.WindowManager;

/**
 * Window helpers.
 */
public final class WindowUtils {
    private WindowUtils() {
    }

    /**
     * Lays the window over the status bar and hides it. A null window is ignored.
     */
    public static void hideStatusBar(final Window window) {
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
