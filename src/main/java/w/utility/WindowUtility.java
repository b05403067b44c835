package w.utility;

import android.view.Window;
import android.view.WindowManager;

/**
 * Sets up the window of a video call screen.
 */
public final class WindowUtility {
    private WindowUtility() {
    }

    /**
     * Keeps the screen on for the call and lets the screen show over the lock screen. A null
     * window is ignored.
     */
    public static void setupWindow(final Window window) {
        if (window == null) {
            return;
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
}
