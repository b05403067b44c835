package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup;

/**
 * Tryout logging of the live makeup panels (LiveBaseFragment's).
 */
public final class LiveMakeupHelper {
    private LiveMakeupHelper() {
    }

    /**
     * The next tryout event counts as chosen by the user.
     */
    public static void logTryoutStart() {
        LiveBaseFragment.logTryoutStart();
    }
}
